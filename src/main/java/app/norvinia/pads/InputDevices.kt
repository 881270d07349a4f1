package app.norvinia.pads

import android.content.Context
import android.hardware.input.InputManager
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent

private const val TAG = "InputDevices"
private const val ALLOWLIST_PREFS = "gamepad_allowlist"
private const val FORCED_DESCRIPTORS = "forced_descriptors"

/**
 * One connected input device as listed in the settings: isGamepad is the heuristic result,
 * isForced whether the user added it to the gamepad allow-list.
 */
data class InputDeviceInfo(
    val id: Int,
    val name: String,
    val descriptor: String,
    val isGamepad: Boolean,
    val isForced: Boolean,
)

private fun forcedDescriptors(context: Context): Set<String> =
    context.getSharedPreferences(ALLOWLIST_PREFS, Context.MODE_PRIVATE)
        .getStringSet(FORCED_DESCRIPTORS, emptySet()) ?: emptySet()

/**
 * The heuristic: a gamepad or joystick source on a non-virtual device that either reports a
 * gamepad button or is not named like a touch screen ("goodix", "touch", "uinput").
 */
private fun looksLikeGamepad(device: InputDevice): Boolean {
    val sources = device.sources
    val hasSticks = sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
        sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
    if (!hasSticks || device.isVirtual) return false
    val hasGamepadKeys = device.hasKeys(
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2
    ).any { it }
    val name = device.name.lowercase()
    val likelyTouchScreen = "goodix" in name || "touch" in name || "uinput" in name
    return hasGamepadKeys || !likelyTouchScreen
}

/** True for a device on the allow-list (prefs gamepad_allowlist) or one that looks like a gamepad. */
fun isRealGamepad(device: InputDevice, context: Context): Boolean =
    (device.descriptor ?: "") in forcedDescriptors(context) || looksLikeGamepad(device)

/** Every input device the system reports, gamepad or not. */
fun listAllInputDevices(context: Context): List<InputDeviceInfo> {
    val im = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    val forced = forcedDescriptors(context)
    val devices = mutableListOf<InputDeviceInfo>()
    for (id in im.inputDeviceIds) {
        val device = InputDevice.getDevice(id) ?: continue
        val descriptor = device.descriptor ?: ""
        devices.add(InputDeviceInfo(device.id, device.name.trim(), descriptor, looksLikeGamepad(device), descriptor in forced))
    }
    return devices
}

/** Adds a device to (or removes it from) the allow-list of devices always treated as gamepads. */
fun setForcedGamepad(context: Context, descriptor: String, forced: Boolean) {
    val prefs = context.getSharedPreferences(ALLOWLIST_PREFS, Context.MODE_PRIVATE)
    val set = forcedDescriptors(context).toMutableSet()
    if (forced) set.add(descriptor) else set.remove(descriptor)
    prefs.edit().putStringSet(FORCED_DESCRIPTORS, set).apply()
}

/** Writes every input device with its sources and the gamepad verdict to the log. */
fun logInputDevices(context: Context) {
    for (device in listAllInputDevices(context)) {
        val sources = InputDevice.getDevice(device.id)?.sources ?: 0
        Log.d(TAG, "id=${device.id} name='${device.name}' descriptor=${device.descriptor} " +
            "sources=0x${Integer.toHexString(sources)} gamepad=${device.isGamepad} forced=${device.isForced}")
    }
}
