/*
 * Builds the input a fake gamepad would send and opens the screens the pad tests drive. plugPad
 * registers a device whose id is DEV through Robolectric's InputManager shadow. key and axes stamp
 * their events with the same id, so the mapping screen and the physical controller see one device.
 * press, find and idle drive views on the main looper. playController connects
 * CleanPadPhysicalController to NativeApp and clears its key state first, and held reads what
 * NativeApp reports pressed on port 0.
 */
package app.norvinia.ps2.pads

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.norvinia.cleanpad.input.CleanPadPhysicalController
import app.norvinia.cleanpad.mapping.GamepadMappingFragment
import kr.co.iefriends.pcsx2v2.NativeApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Events of a fake controller and the screens/controller the tests drive with them. */
object PadTestKit {
    const val DEV = 7

    /** Registers a connected gamepad [name] with id [DEV] (Robolectric's InputDevice shadow). */
    fun plugPad(ctx: Context, name: String): InputDevice =
        ShadowInputDevice.makeInputDeviceNamed(name).also {
            // mId and mSources are set by reflection. The source flags mark the device as both
            // gamepad and joystick.
            ReflectionHelpers.setField(it, "mId", DEV)
            ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
            shadowOf(ctx.getSystemService(InputManager::class.java)).addInputDevice(it)
        }

    /**
     * Builds the event with repeat 0, no meta state, deviceId DEV, scan code 0, no flags and a
     * gamepad source.
     */
    fun key(action: Int, code: Int) =
        KeyEvent(0, 0, action, code, 0, 0, DEV, 0, 0, InputDevice.SOURCE_GAMEPAD)

    /**
     * One pointer whose coordinates carry each given axis value; any axis not listed stays 0. The
     * result is an ACTION_MOVE from a joystick source on DEV.
     */
    fun axes(vararg values: Pair<Int, Float>): MotionEvent {
        val p = MotionEvent.PointerProperties().apply { id = 0 }
        val c = MotionEvent.PointerCoords().apply { values.forEach { (a, v) -> setAxisValue(a, v) } }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(p), arrayOf(c), 0, 0, 1f, 1f, DEV, 0,
            InputDevice.SOURCE_JOYSTICK, 0)
    }

    /**
     * A plain single-pointer touch at (x, y) with meta state 0 and no device id.
     */
    fun touch(action: Int, x: Float, y: Float): MotionEvent = MotionEvent.obtain(0, 0, action, x, y, 0)

    /** Tap (press) [v] at its own point (x, y). */
    fun press(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
        // Down and up land on the same point, so a view that reads where it was touched, such as a
        // stick, sees that direction.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y))
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y))
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Searches depth-first in pre-order and returns the first view of type T that passes ok, or
     * null.
     */
    inline fun <reified T : View> find(v: View, noinline ok: (T) -> Boolean = { true }): T? =
        all(v).filterIsInstance<T>().firstOrNull(ok)

    /**
     * The sequence is lazy, so find stops walking the tree at the first match.
     */
    fun all(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())

    /** Settings → Gamepads → tap the controller: the mapping screen for [DEV]. */
    fun openMapping(act: FragmentActivity, name: String): GamepadMappingFragment =
        GamepadMappingFragment.newInstance(DEV, name).also {
            // The looper is drained after show so the fragment's view exists before the caller
            // asks for it.
            it.show(act.supportFragmentManager, "mapping"); idle()
        }

    /** The physical controller as the emulation activity joins it to the core stand-in. */
    fun playController(ctx: Context) = CleanPadPhysicalController(ctx) { pad, key, value, pressed ->
        if (pad > 0) NativeApp.setPadButtonForPort(pad, key, value, pressed) else NativeApp.setPadButton(key, value, pressed)
    }.also { NativeApp.resetKeyStatus() }

    /**
     * Maps each key held on port 0 to its value. The tests compare the key sets and, for a stick,
     * the size of the value.
     */
    fun held(): Map<Int, Int> = NativeApp.getPressedKeys(0)
}
