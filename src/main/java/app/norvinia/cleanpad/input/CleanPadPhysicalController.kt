package app.norvinia.cleanpad.input

import android.content.Context
import android.hardware.input.InputManager
import android.util.Log
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import app.norvinia.cleanpad.mapping.GamepadMappingDialog
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.pow

/**
 * Handles all physical gamepad input from Android and converts it
 * to native callbacks.
 */
class CleanPadPhysicalController(
    private val context: Context,
    private val nativeCallback: (Int, Int, Int, Boolean) -> Unit // padIndex, keyCode, value, isPressed
) {
    /**
     * This id stands for the on-screen pad. It is player 1's default, and getGamepadInfo falls
     * back to it when an event has no usable gamepad device.
     */
    companion object {
        // ── Constants ─────────────────────────────────────────────
        const val VIRTUAL_PAD_NAME = "virtual pad"
        const val VIRTUAL_PAD_ID = 99

        private const val PLAYER_1_KEY = "player_1_gamepad_id"
        private const val PLAYER_2_KEY = "player_2_gamepad_id"
        private const val PREFS_NAME = "cleanpad_prefs"

        // Deadzones para analog
        private const val JOYSTICK_DEADZONE = 0.17f
        private const val DPAD_DEADZONE = 0.12f
        private const val HAT_DEADZONE = 0.1f // Threshold para evitar ruido en DPAD digital
        private const val TRIGGER_THRESHOLD = 0.25f // Threshold para triggers L2/R2
        private const val NOISE_THRESHOLD = 0.02f // Filtrar micro-movimientos

        private const val RAD_TO_DEG = 57.295776f

        private const val TAG = "CleanPadPhysical"

        /**
         * Returns the descriptors of devices that are always treated as gamepads.
         *
         * The list is persisted in SharedPreferences under
         * "gamepad_allowlist" / "forced_descriptors". Devices not in this list
         * go through heuristic filtering.
         */
        private fun forcedGamepads(context: Context): Set<String> {
            val prefs = context.getSharedPreferences(
                "gamepad_allowlist", Context.MODE_PRIVATE
            )
            // An absent key yields an empty set, so no device is forced and every device goes
            // through the heuristics.
            return prefs.getStringSet("forced_descriptors", emptySet()) ?: emptySet()
        }

        /** Helper to apply sensitivity to an axis value.
         *  sensitivity > 1 amplifies, sensitivity < 1 reduces */
        internal fun applySensitivity(
            value: Float, sensitivity: Float
        ): Float {
            if (sensitivity == 1.0f) return value
            if (sensitivity > 1.0f) {
                // Amplification scales linearly and then clamps. For example, 0.6 × 1.5 = 0.9,
                // while 0.8 × 1.5 = 1.2 is clamped to 1.0.
                return (value * sensitivity).coerceIn(-1f, 1f)
            }
            // sensitivity < 1: polynomial curve for finer control
            val absVal = kotlin.math.abs(value).toDouble()
            // With sensitivity below 1, the exponent is 1/sensitivity. At 0.5 the exponent is 2,
            // so 0.6 becomes 0.36. Inputs within -1..1 stay within it, 0 stays 0 and full
            // deflection stays 1, and the sign is restored below.
            val curved = absVal.pow((1f / sensitivity).toDouble()).toFloat()
            return if (value < 0f) -curved else curved
        }
    }

    /** State for tracking physical device movement and state */
    private data class DeviceState(
        var leftWasSent: Boolean = false,
        var rightWasSent: Boolean = false,
        var lastLeftDirection: PadDirection = PadDirection.UNKNOWN,
        var lastRightDirection: PadDirection = PadDirection.UNKNOWN,
        val lastsPressJoyStickLeftKey: MutableList<List<Int>> = mutableListOf(),
        val lastsPressJoyStickRightKey: MutableList<List<Int>> = mutableListOf(),
        var lastHatX: Float = 0f,
        var lastHatY: Float = 0f,
        var isLTPressed: Boolean = false, // Track L2/LT trigger state to detect edges
        var isRTPressed: Boolean = false // Track R2/RT trigger state to detect edges
    )

    /** Internal enum to represent pad action type. */
    enum class PadAction {
        ACTION_DOWN, ACTION_KEEP, ACTION_UP, UNKNOWN
    }

    /** Internal enum to represent pad direction. */
    enum class PadDirection {
        PAD_UP,
        PAD_RIGHT,
        PAD_DOWN,
        PAD_LEFT,
        PAD_UP_LEFT,
        PAD_UP_RIGHT,
        PAD_DOWN_RIGHT,
        PAD_DOWN_LEFT,
        RELEASED,
        UNKNOWN
    }

    // ── Settings ──────────────────────────────────────────────
    private var player1DeviceId: Int = VIRTUAL_PAD_ID
    /**
     * -1 means no device is assigned to player 2.
     */
    private var player2DeviceId: Int = -1

    var reverseSticks = false
    var swapRightStickAxes = false
    var invertRightStickX = false
    var invertRightStickY = false
    var leftStickSensitivity = 1.0f
    var rightStickSensitivity = 1.0f

    // ── Device State Tracking ─────────────────────────────────
    private val deviceStates = mutableMapOf<Int, DeviceState>() // Per-device state
    /**
     * Holds one map per device, and an empty map is cached too, so storage is read once per device
     * until the cache is cleared.
     */
    private val deviceMappingsCache =
        mutableMapOf<Int, Map<Int, Int>>() // Cache of physical button -> standard button mappings
    private val deviceStickMappingsCache =
        mutableMapOf<Int, Map<String, Int>>() // Cache of virtual stick name -> physical axis mappings
    /**
     * Caches the result of checkIfRightStickNeedsSwap. Only clearAllMappingsCache empties it;
     * clearMappingsCache leaves it alone.
     */
    private val deviceRightStickSwapped =
        mutableMapOf<Int, Boolean>() // Cache of devices with right stick Y/RZ swapped issue
    private val lastsPressedDpadKeys =
        mutableSetOf<Pair<Int, Int>>() // Track deviceId to button keyCode pairs for cleanup
    private val inputDispatcher = InputDispatcher(nativeCallback)
    private val dpadDispatcher = DPadDispatcher(nativeCallback)

    /**
     * State is created on the first event from a device and dropped by releaseAll.
     */
    private fun getDeviceState(deviceId: Int): DeviceState {
        return deviceStates.getOrPut(deviceId) { DeviceState() }
    }

    /**
     * Get the mapped button keycode for a physical button.
     * Returns the physical button if no mapping exists.
     */
    private fun getMappedKeyCode(deviceId: Int, physicalKeyCode: Int): Int {
        // Load mappings from storage if not cached
        if (!deviceMappingsCache.containsKey(deviceId)) {
            val mappings = GamepadMappingDialog.loadMappings(context, deviceId)
            // Build reverse map: physical button -> standard button
            val reverseMap = mappings.entries.associate { (standard, physical) -> physical to standard }
            deviceMappingsCache[deviceId] = reverseMap
        }

        // Physical codes with no mapping pass through unchanged.
        return deviceMappingsCache[deviceId]?.get(physicalKeyCode) ?: physicalKeyCode
    }

    /**
     * Get the axis mapping for both sticks.
     * Stored mappings use virtual stick names as keys (e.g., "right_stick_right")
     * and physical axes as values (negative for inverted).
     */
    private fun getStickAxisMapping(deviceId: Int): StickAxisMapping {
        // Load stick mappings from storage if not cached
        if (!deviceStickMappingsCache.containsKey(deviceId)) {
            val mappings = GamepadMappingDialog.loadStickMappings(context, deviceId)
            deviceStickMappingsCache[deviceId] = mappings
        }

        // A device with no stored stick mappings keeps the default X/Y/Z/RZ axes.
        val stickMappings = deviceStickMappingsCache[deviceId] ?: emptyMap()

        // Get X axis mapping
        var rightXAxis = MotionEvent.AXIS_Z // Default to Z axis
        var rightXInverted = false

        // Check if remapped to right or left
        stickMappings["right_stick_right"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            rightXAxis = axis
            rightXInverted = isNegative
        }
        // This entry is read after "right_stick_right", so when both are stored this one decides
        // the axis. As for every direction, a negative value means the axis reads inverted.
        stickMappings["right_stick_left"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            rightXAxis = axis
            rightXInverted = isNegative
        }

        // Get Y axis mapping
        var rightYAxis = MotionEvent.AXIS_RZ // Default to RZ axis
        var rightYInverted = false

        // Check if remapped to up or down
        stickMappings["right_stick_down"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            rightYAxis = axis
            rightYInverted = isNegative
        }
        // Same rule as the X axis: "up" is read last and wins when both are stored.
        stickMappings["right_stick_up"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            rightYAxis = axis
            rightYInverted = isNegative
        }

        // Get Left X axis mapping
        var leftXAxis = MotionEvent.AXIS_X // Default to X axis
        var leftXInverted = false

        stickMappings["left_stick_right"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            leftXAxis = axis
            leftXInverted = isNegative
        }
        // "left_stick_left" overrides "left_stick_right" when both are stored.
        stickMappings["left_stick_left"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            leftXAxis = axis
            leftXInverted = isNegative
        }

        // Get Left Y axis mapping
        var leftYAxis = MotionEvent.AXIS_Y // Default to Y axis
        var leftYInverted = false

        stickMappings["left_stick_down"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            leftYAxis = axis
            leftYInverted = isNegative
        }
        // "left_stick_up" overrides "left_stick_down" when both are stored.
        stickMappings["left_stick_up"]?.let { value ->
            val (axis, isNegative) = extractAxisInfo(value)
            leftYAxis = axis
            leftYInverted = isNegative
        }

        Log.d(
            TAG,
            "Stick mapping for device $deviceId: LX=$leftXAxis(inv=$leftXInverted) LY=$leftYAxis(inv=$leftYInverted) RX=$rightXAxis(inv=$rightXInverted) RY=$rightYAxis(inv=$rightYInverted)"
        )
        return StickAxisMapping(
            leftXAxis, leftYAxis,
            rightXAxis, rightYAxis,
            leftXInverted, leftYInverted,
            rightXInverted, rightYInverted
        )
    }

    /**
     * Extracts axis and inversion info from an axis value.
     * If the value is negative, it means the axis is inverted.
     * Returns (actualAxisValue, isInverted)
     */
    private fun extractAxisInfo(axisValue: Int): Pair<Int, Boolean> {
        // The sign of the stored value carries the inversion flag. A stored 0 always reads as not
        // inverted.
        return if (axisValue < 0) {
            // Negative means inverted, get absolute value for actual axis
            Pair(abs(axisValue), true)
        } else {
            Pair(axisValue, false)
        }
    }

    /**
     * Data class to hold stick axis mapping information.
     */
    private data class StickAxisMapping(
        val leftXAxis: Int,
        val leftYAxis: Int,
        val rightXAxis: Int,
        val rightYAxis: Int,
        val leftXInverted: Boolean = false,
        val leftYInverted: Boolean = false,
        val rightXInverted: Boolean = false,
        val rightYInverted: Boolean = false
    )

    /**
     * Clear all cached mappings for a device (call after remapping).
     */
    fun clearMappingsCache(deviceId: Int) {
        /**
         * Call this after a device is remapped. The next lookup then reloads both button and stick
         * mappings from storage.
         */
        deviceMappingsCache.remove(deviceId)
        deviceStickMappingsCache.remove(deviceId)
    }

    /**
     * Clear all cached mappings for all devices.
     */
    fun clearAllMappingsCache() {
        deviceMappingsCache.clear()
        deviceStickMappingsCache.clear()
        deviceRightStickSwapped.clear()
    }

    /**
     * Check if a device has the right stick Y/RZ axis swapped issue.
     * Devices from known brands are never swapped; generic-looking devices are.
     */
    private fun checkIfRightStickNeedsSwap(deviceId: Int): Boolean {
        // Check cache first
        deviceRightStickSwapped[deviceId]?.let { return it }

        // A device id that no longer resolves gives an empty name. That matches no brand and no
        // generic pattern, so the result is "no swap", and it is cached.
        val device = android.view.InputDevice.getDevice(deviceId)
        val deviceName = device?.name?.lowercase(Locale.ROOT)?.trim() ?: ""
        Log.d(TAG, "Checking device $deviceId, name='$deviceName', length=${deviceName.length}")

        // Known brands that use the standard axis layout
        val knownBrands = arrayOf(
            "xbox", "microsoft", "playstation", "sony", "dualsense", "dualshock",
            "gamesir", "8bitdo", "8bit", "razer", "steelseries", "logitech",
            "nintendo", "switch", "pro controller", "ipega", "mocute", "flydigi",
            "betop", "backbone", "scuf", "nacon",
            "power a", "powera", "hori", "thrustmaster"
        )

        // Check if any known brand is in the device name
        val isKnownBrand = knownBrands.any { brand -> deviceName.contains(brand) }

        // Generic patterns: "usb", "generic", "ps2", "twin", plain "gamepad" or short names containing "joystick"
        val isGenericDevice = deviceName.contains("usb") ||
                deviceName.contains("generic") ||
                deviceName.contains("ps2") ||
                deviceName.contains("twin") ||
                deviceName == "gamepad" ||
                (deviceName.length <= 15 && deviceName.contains("joystick"))

        // A brand match always wins. For example, "usb xbox controller" contains "usb" but is not
        // swapped.
        val needsSwap = !isKnownBrand && isGenericDevice
        deviceRightStickSwapped[deviceId] = needsSwap

        Log.d(TAG, "Device $deviceId ($deviceName) isKnownBrand=$isKnownBrand needsSwap=$needsSwap")
        return needsSwap
    }

    fun setPlayer1DeviceId(deviceId: Int) {
        player1DeviceId = deviceId
        saveDevicePreferences()
    }

    fun setPlayer2DeviceId(deviceId: Int) {
        player2DeviceId = deviceId
        saveDevicePreferences()
    }

    fun getPlayer1DeviceId(): Int = player1DeviceId

    fun getPlayer2DeviceId(): Int = player2DeviceId

    // ── Persistence ───────────────────────────────────────────
    fun loadDevicePreferences() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults apply when nothing is saved: the virtual pad for player 1, and no player 2.
        player1DeviceId = prefs.getInt(PLAYER_1_KEY, VIRTUAL_PAD_ID)
        player2DeviceId = prefs.getInt(PLAYER_2_KEY, -1)

        // Validate that remembered devices are still connected
        val connectedGamepads = getConnectedGamepads()
        // If player 1 is the virtual pad, it is normally absent from this list and is reset to the
        // same value. Any disconnected device also falls back to the virtual pad.
        if (connectedGamepads.none { it.second == player1DeviceId }) {
            player1DeviceId = VIRTUAL_PAD_ID
        }
        // Player 2 keeps -1 and the virtual pad as they are. Only a real device that is no longer
        // connected is cleared.
        if (player2DeviceId != -1 && player2DeviceId != VIRTUAL_PAD_ID &&
            connectedGamepads.none { it.second == player2DeviceId }
        ) {
            player2DeviceId = -1
        }
    }

    private fun saveDevicePreferences() {
        // apply() writes asynchronously, and the in-memory fields are already updated before it
        // runs.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(PLAYER_1_KEY, player1DeviceId)
            .putInt(PLAYER_2_KEY, player2DeviceId)
            .apply()
    }

    // ── Gamepad Discovery ──────────────────────────────────────
    /**
     * Devuelve una lista de pares (nombre, deviceId) de todos los gamepads detectados.
     * Solo incluye dispositivos que parezcan controladores reales: es decir,
     * deben tener la fuente SOURCE_GAMEPAD o SOURCE_JOYSTICK y no pueden ser virtuales.
     *
     * Además se aplican heurísticas adicionales para descartar dispositivos que
     * habitualmente no son mandos (p. ej. touchscreens, nodos uinput)
     * aunque Android les atribuya SOURCE_JOYSTICK.
     */
    fun getConnectedGamepads(): List<Pair<String, Int>> {
        val im = context.getSystemService(Context.INPUT_SERVICE) as InputManager
        val devices = mutableListOf<Pair<String, Int>>()
        for (id in im.inputDeviceIds) {
            val device = android.view.InputDevice.getDevice(id) ?: continue
            val name = device.name
            val nameLower = name.lowercase(Locale.ROOT)

            // Kotlin's infix "and" binds tighter than "==", so each test reads (sources and X) ==
            // X, which requires every bit of X.
            val isRealGamepad = (device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD) ||
                    (device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK)

            // hasKeys returns one flag per key code. Any one supported face button is enough.
            val hasGamepadKeys = device.hasKeys(
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_1,
                KeyEvent.KEYCODE_BUTTON_2,
            ).any { it }

            val isSuspiciousVirtual = nameLower.contains("goodix") ||
                    nameLower.contains("touch") ||
                    nameLower.contains("uinput")

            // The allowlist is re-read from preferences for each device in the loop.
            val forcedDescriptors = forcedGamepads(context)
            val descriptor = device.descriptor ?: ""
            val forced = forcedDescriptors.contains(descriptor)

            // include forced devices and devices that look like real gamepads
            val include = forced || (isRealGamepad && !device.isVirtual && (hasGamepadKeys || !isSuspiciousVirtual))

            if (include) {
                // Names are trimmed and may repeat across identical controllers; the device id
                // tells them apart.
                devices.add(device.name.trim() to device.id)
            }
        }
        return devices
    }

    fun getConnectedGamepadNames(): List<String> {
        return getConnectedGamepads().map { it.first }
    }

    // ── Input Event Detection ─────────────────────────────────
    fun isFromGamepad(event: InputEvent): Boolean {
        val src = event.source
        return (src and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (src and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    fun getGamepadInfo(event: InputEvent): Pair<Boolean, Int> {
        val isGamepad = isFromGamepad(event)
        // Events that are not from a gamepad, and events with deviceId -1, are attributed to the
        // virtual pad.
        val deviceId = if (isGamepad && event.deviceId != -1) event.deviceId else VIRTUAL_PAD_ID
        return Pair(isGamepad, deviceId)
    }

    // ── Pad Index Mapping ─────────────────────────────────────
    fun getPadIndexForDevice(deviceId: Int): Int {
        return when (deviceId) {
            // Branch order matters. If player 2 holds the same id as player 1 or the virtual pad,
            // it resolves to pad 0. Unassigned devices also drive pad 0.
            player1DeviceId, VIRTUAL_PAD_ID -> 0
            player2DeviceId -> 1
            else -> 0
        }
    }

    // ── Physical Gamepad Input Processing ─────────────────────
    /**
     * Procesa eventos de movimiento desde el controlador físico.
     * Distingue entre: GAS/BRAKE (triggers binarios), SOLO STICKS, DPAD DIGITAL.
     */
    fun handleGenericMotionEvent(event: MotionEvent): Boolean {
        // Only gamepad/joystick events with a real device id are processed; those are always
        // reported as consumed.
        if (!isFromGamepad(event) || event.deviceId <= 0)
            return false

        val deviceId = event.deviceId
        val padIndex = getPadIndexForDevice(deviceId)

        // All three passes run on every event, because a single MotionEvent can carry stick, hat
        // and trigger axes together.
        processAnalogSticks(event, padIndex, deviceId)
        processDpadHat(event, padIndex, deviceId)
        processTriggers(event, padIndex, deviceId)

        return true
    }

    /**
     * Procesa eventos de teclas físicas (botones).
     * Ignora DPAD_CENTER (keyCode 23).
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val fromGamepad = isFromGamepad(event)
        if (!fromGamepad) return false

        // DPAD_CENTER is consumed but never forwarded to the native side.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return true

        val deviceId = event.deviceId
        val padIndex = getPadIndexForDevice(deviceId)
        // Every action other than ACTION_DOWN counts as a release. Key repeats arrive as
        // ACTION_DOWN and resend the press.
        val isDown = event.action == KeyEvent.ACTION_DOWN

        // The user's mappings store the raw code the pad sent, so they are looked up by it; an
        // unmapped generic BUTTON_1..12 code is then normalized to the standard code.
        val mappedCode = getMappedKeyCode(deviceId, event.keyCode)
            .let { if (it == event.keyCode) convertGenericButtonToStandard(it) else it }

        sendKey(
            mappedCode,
            if (isDown) PadAction.ACTION_DOWN else PadAction.ACTION_UP,
            deviceId = deviceId,
            padIndex = padIndex
        )
        return true
    }

    /**
     * Procesa joysticks analógicos (izquierdo y derecho).
     * Usa el mapeo de remapeo si existe, de lo contrario usa AXIS_X/Y/Z/RZ.
     * Aplica zonas muertas y convierte a direcciones binarias.
     */
    private fun processAnalogSticks(event: MotionEvent, padIndex: Int, deviceId: Int) {
        val state = getDeviceState(deviceId)

        // Check if custom stick mapping exists (loaded from storage on the device's first event)
        val hasCustomMapping = deviceStickMappingsCache.getOrPut(deviceId) {
            GamepadMappingDialog.loadStickMappings(context, deviceId)
        }.isNotEmpty()

        val leftX: Float
        val leftY: Float
        val rightX: Float
        val rightY: Float

        if (hasCustomMapping) {
            // Use custom mapping for all sticks
            val mapping = getStickAxisMapping(deviceId)
            leftX = event.getAxisValue(mapping.leftXAxis) * (if (mapping.leftXInverted) -1f else 1f)
            leftY = event.getAxisValue(mapping.leftYAxis) * (if (mapping.leftYInverted) -1f else 1f)
            rightX =
                event.getAxisValue(mapping.rightXAxis) * (if (mapping.rightXInverted) -1f else 1f)
            rightY =
                event.getAxisValue(mapping.rightYAxis) * (if (mapping.rightYInverted) -1f else 1f)
        } else {
            // Use standard Android axes
            leftX = event.getAxisValue(MotionEvent.AXIS_X)
            leftY = event.getAxisValue(MotionEvent.AXIS_Y)

            // Determine right stick axes - check for known problematic devices
            val needsSwap = swapRightStickAxes || checkIfRightStickNeedsSwap(deviceId)

            if (needsSwap) {
                // Swap Z and RZ for affected devices or when the user asks for it
                rightX = event.getAxisValue(MotionEvent.AXIS_RZ)
                rightY = event.getAxisValue(MotionEvent.AXIS_Z)
            } else {
                // Default Android coordinates
                rightX = event.getAxisValue(MotionEvent.AXIS_Z)
                rightY = event.getAxisValue(MotionEvent.AXIS_RZ)
            }
        }

        // Aplicar filtro de ruido
        val filteredLeft = filterNoise(leftX, leftY)
        val posXLeft = filteredLeft.first
        val posYLeft = filteredLeft.second

        val clampedLeft = applyDeadzone(posXLeft, posYLeft, JOYSTICK_DEADZONE)
        val clampedLeftX = clampedLeft.first
        val clampedLeftY = clampedLeft.second

        val filteredRight = filterNoise(rightX, rightY)
        val posXRight = filteredRight.first
        val posYRight = filteredRight.second

        val clampedRight = applyDeadzone(posXRight, posYRight, JOYSTICK_DEADZONE)
        val clampedRightX = clampedRight.first
        val clampedRightY = clampedRight.second

        // When the sticks are reversed, each sensitivity follows the logical stick, not the
        // physical one.
        val leftSensitivity = if (reverseSticks) rightStickSensitivity else leftStickSensitivity
        val rightSensitivity = if (reverseSticks) leftStickSensitivity else rightStickSensitivity

        // Apply separate sensitivity per stick
        val leftXVal = applySensitivity(clampedLeftX, leftSensitivity)
        val leftYVal = applySensitivity(clampedLeftY, leftSensitivity)
        val rightXVal = applySensitivity(clampedRightX, rightSensitivity)
        val rightYVal = applySensitivity(clampedRightY, rightSensitivity)

        // The exact comparison with 0 is sound here: the deadzone outputs a literal 0f, and
        // applySensitivity maps 0 to 0 at any sensitivity.
        val idleLeft = (leftXVal == 0f && leftYVal == 0f)
        val idleRight = (rightXVal == 0f && rightYVal == 0f)

        // Left Stick (first stick if not reversed, second stick if reversed)
        if (!idleLeft) {
            if (!reverseSticks) {
                sendLeftJoystickKey(leftXVal, leftYVal, idleLeft, deviceId, padIndex, state)
                state.leftWasSent = true
            } else {
                sendRightJoystickKey(leftXVal, leftYVal, idleLeft, deviceId, padIndex, state)
                state.rightWasSent = true
            }
        }
        // The "was sent" flag makes the release happen once, on the move into idle, instead of on
        // every idle event.
        if (idleLeft && (if (!reverseSticks) state.leftWasSent else state.rightWasSent)) {
            if (!reverseSticks) {
                state.leftWasSent = false
                sendLeftJoystickKey(leftXVal, leftYVal, idleLeft, deviceId, padIndex, state)
            } else {
                state.rightWasSent = false
                sendRightJoystickKey(leftXVal, leftYVal, idleLeft, deviceId, padIndex, state)
            }
        }

        // Right stick (second stick if not reversed, first stick if reversed)
        if (!idleRight) {
            if (!reverseSticks) {
                sendRightJoystickKey(rightXVal, rightYVal, idleRight, deviceId, padIndex, state)
                state.rightWasSent = true
            } else {
                sendLeftJoystickKey(rightXVal, rightYVal, idleRight, deviceId, padIndex, state)
                state.leftWasSent = true
            }
        }
        // With reverseSticks set, the physical right stick drives the left-stick keys, so its idle
        // release clears leftWasSent.
        if (idleRight && (if (!reverseSticks) state.rightWasSent else state.leftWasSent)) {
            if (!reverseSticks) {
                state.rightWasSent = false
                sendRightJoystickKey(rightXVal, rightYVal, idleRight, deviceId, padIndex, state)
            } else {
                state.leftWasSent = false
                sendLeftJoystickKey(rightXVal, rightYVal, idleRight, deviceId, padIndex, state)
            }
        }
    }

    /**
     * Procesa joystick izquierdo: convierte direcciones a teclas virtuales (110-113).
     * Si se mueve el joystick mientras ya se mueve en otra dirección, primero libera la anterior.
     */
    private fun sendLeftJoystickKey(
        posX: Float,
        posY: Float,
        idleLeft: Boolean,
        deviceId: Int,
        padIndex: Int,
        state: DeviceState
    ) {
        // NaN or infinite axis values release whatever is held instead of sending a direction.
        if (posX.isInfinite() || posX.isNaN() || posY.isInfinite() || posY.isNaN()) {
            // Invalid values: release pressed keys
            releaseAllLeftStickKeys(deviceId, padIndex, state)
            return
        }

        val clampedLeftX = posX
        val clampedLeftY = posY

        // Idle: release everything if not moving
        if (idleLeft) {
            releaseAllLeftStickKeys(deviceId, padIndex, state)
            return
        }

        // Clamp to zero
        var x = if (abs(clampedLeftX) < JOYSTICK_DEADZONE) 0f else clampedLeftX
        var y = if (abs(clampedLeftY) < JOYSTICK_DEADZONE) 0f else clampedLeftY

        val newKeys = mutableSetOf<Int>()

        if (x > 0f) newKeys.add(111) // Left stick right
        if (x < 0f) newKeys.add(113) // Left stick left
        if (y < 0f) newKeys.add(110) // Left stick up
        if (y > 0f) newKeys.add(112) // Left stick down

        // 1. Get KEYS to release (those that were down but are NOT in new set)
        val previousKeys = state.lastsPressJoyStickLeftKey.flatten().toSet()
        val keysToRelease = previousKeys - newKeys

        // 2. Send UP action ONLY for keys that actually need to be released
        for (keyCode in keysToRelease) {
            sendKey(
                keyCode,
                PadAction.ACTION_UP,
                deviceId = deviceId,
                padIndex = padIndex
            )
        }

        // 3. Send KEEP (DOWN) action for keys that should be pressed
        for (keyCode in newKeys) {
            // Every held direction is resent as KEEP on each event, so the native side receives
            // the current magnitude continuously.
            val axisValue = when (keyCode) {
                111 -> x
                113 -> x
                110 -> y
                112 -> y
                else -> 0f
            }

            val absAxisValue = when (keyCode) {
                111 -> x.absoluteValue
                113 -> x.absoluteValue
                110 -> y.absoluteValue
                112 -> y.absoluteValue
                else -> 0f
            }

            sendKey(
                key = keyCode,
                action = PadAction.ACTION_KEEP,
                rage = absAxisValue,
                rageOriginal = axisValue,
                deviceId = deviceId,
                padIndex = padIndex
            )
        }

        // Update state tracking
        state.lastsPressJoyStickLeftKey.clear()
        // At most one list is stored, namely the keys pressed by the latest event.
        if (newKeys.isNotEmpty()) {
            state.lastsPressJoyStickLeftKey.add(newKeys.toList())
        }
    }

    /**
     * Procesa joystick derecho: convierte direcciones a teclas virtuales (120-123).
     * Si se mueve el joystick mientras ya se mueve en otra dirección, primero libera la anterior.
     */
    private fun sendRightJoystickKey(
        posX: Float,
        posY: Float,
        idleRight: Boolean,
        deviceId: Int,
        padIndex: Int,
        state: DeviceState
    ) {

        if (posX.isInfinite() || posX.isNaN() || posY.isInfinite() || posY.isNaN()) {
            // Invalid values: release pressed keys
            releaseAllRightStickKeys(deviceId, padIndex, state)
            return
        }

        var invertedXRight = posX
        var invertedYRight = posY

        // Inversion is applied after the deadzone. It also affects the physical left stick when
        // reverseSticks routes it through here.
        if (invertRightStickX) {
            invertedXRight *= -1
        }

        if (invertRightStickY) {
            invertedYRight *= -1
        }

        val clampedXRight = invertedXRight
        val clampedYRight = invertedYRight

        // Idle: release everything if not moving
        if (idleRight) {
            releaseAllRightStickKeys(deviceId, padIndex, state)
            return
        }

        // Clamp to zero
        var x = if (abs(clampedXRight) < JOYSTICK_DEADZONE) 0f else clampedXRight
        var y = if (abs(clampedYRight) < JOYSTICK_DEADZONE) 0f else clampedYRight

        val newKeys = mutableSetOf<Int>()

        if (x > 0f) newKeys.add(121) // Right stick right
        if (x < 0f) newKeys.add(123) // Right stick left
        if (y < 0f) newKeys.add(120) // Right stick up
        if (y > 0f) newKeys.add(122) // Right stick down

        // 1. Get KEYS to release (those that were down but are NOT in new set)
        val previousKeys = state.lastsPressJoyStickRightKey.flatten().toSet()
        val keysToRelease = previousKeys - newKeys

        // 2. Send UP action ONLY for keys that actually need to be released
        for (keyCode in keysToRelease) {
            sendKey(
                keyCode,
                PadAction.ACTION_UP,
                deviceId = deviceId,
                padIndex = padIndex
            )
        }

        // 3. Send KEEP (DOWN) action for keys that should be pressed
        for (keyCode in newKeys) {
            val axisValue = when (keyCode) {
                121 -> x
                123 -> x
                120 -> y
                122 -> y
                else -> 0f
            }

            val absAxisValue = when (keyCode) {
                121 -> x.absoluteValue
                123 -> x.absoluteValue
                120 -> y.absoluteValue
                122 -> y.absoluteValue
                else -> 0f
            }

            sendKey(
                key = keyCode,
                action = PadAction.ACTION_KEEP,
                rage = absAxisValue,
                rageOriginal = axisValue,
                deviceId = deviceId,
                padIndex = padIndex
            )
        }

        // Update state tracking
        state.lastsPressJoyStickRightKey.clear()
        if (newKeys.isNotEmpty()) {
            state.lastsPressJoyStickRightKey.add(newKeys.toList())
        }
    }

    /**
     * Limpia la última dirección del joystick izquierdo si cambió.
     */
    @Suppress("unused")
    private fun clearLatestLeftDirectionIfChanged(
        newDirection: PadDirection,
        deviceId: Int,
        padIndex: Int,
        state: DeviceState
    ) {
        if (state.lastLeftDirection != newDirection) {
            releaseAllLeftStickKeys(deviceId, padIndex, state)
        }
    }

    /**
     * Limpia la última dirección del joystick derecho si cambió.
     */
    @Suppress("unused")
    private fun clearLatestRightDirectionIfChanged(
        newDirection: PadDirection,
        deviceId: Int,
        padIndex: Int,
        state: DeviceState
    ) {
        if (state.lastRightDirection != newDirection) {
            releaseAllRightStickKeys(deviceId, padIndex, state)
        }
    }

    /**
     * Libera todos los botones pulsados del joystick izquierdo.
     */
    private fun releaseAllLeftStickKeys(deviceId: Int, padIndex: Int, state: DeviceState) {
        if (state.lastsPressJoyStickLeftKey.isNotEmpty()) {
            for (daKey in state.lastsPressJoyStickLeftKey) {
                for (key in daKey) {
                    sendKey(
                        key,
                        PadAction.ACTION_UP,
                        deviceId = deviceId,
                        padIndex = padIndex
                    )
                }
            }
            state.lastsPressJoyStickLeftKey.clear()
        }
    }

    /**
     * Libera todos los botones pulsados del joystick derecho.
     */
    private fun releaseAllRightStickKeys(deviceId: Int, padIndex: Int, state: DeviceState) {
        if (state.lastsPressJoyStickRightKey.isNotEmpty()) {
            for (daKey in state.lastsPressJoyStickRightKey) {
                for (key in daKey) {
                    sendKey(
                        key,
                        PadAction.ACTION_UP,
                        deviceId = deviceId,
                        padIndex = padIndex
                    )
                }
            }
            state.lastsPressJoyStickRightKey.clear()
        }
    }

    /**
     * Procesa el HAT (DPAD digital) usando AXIS_HAT_X/Y.
     * Convierte a teclas discretas: UP/DOWN/LEFT/RIGHT.
     */
    private fun processDpadHat(event: MotionEvent, padIndex: Int, deviceId: Int) {
        val state = getDeviceState(deviceId)

        var hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        var hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)

        // Zona muerta para ruido en DPAD digital
        if (abs(hatX) < HAT_DEADZONE) hatX = 0f
        if (abs(hatY) < HAT_DEADZONE) hatY = 0f

        // Si el valor ha cambiado, limpiar teclas anteriores de este dispositivo
        if (hatX != state.lastHatX || hatY != state.lastHatY) {
            val keysToRemove = lastsPressedDpadKeys.filter { it.first == deviceId }
            for ((_, keyCode) in keysToRemove) {
                sendKey(keyCode, PadAction.ACTION_UP, deviceId = deviceId, padIndex = padIndex)
            }
            lastsPressedDpadKeys.removeAll { it.first == deviceId }
        }

        // Umbrales para detectar direcciones
        val UP_THRESHOLD = -0.5f
        val RIGHT_THRESHOLD = 0.5f
        val DOWN_THRESHOLD = 0.5f
        val LEFT_THRESHOLD = -0.5f

        if (hatY <= UP_THRESHOLD) {
            sendKey(
                KeyEvent.KEYCODE_DPAD_UP,
                PadAction.ACTION_KEEP,
                deviceId = deviceId,
                padIndex = padIndex
            )
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_UP))
        }
        if (hatY >= DOWN_THRESHOLD) {
            sendKey(
                KeyEvent.KEYCODE_DPAD_DOWN,
                PadAction.ACTION_KEEP,
                deviceId = deviceId,
                padIndex = padIndex
            )
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_DOWN))
        }
        if (hatX <= LEFT_THRESHOLD) {
            sendKey(
                KeyEvent.KEYCODE_DPAD_LEFT,
                PadAction.ACTION_KEEP,
                deviceId = deviceId,
                padIndex = padIndex
            )
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_LEFT))
        }
        if (hatX >= RIGHT_THRESHOLD) {
            sendKey(
                KeyEvent.KEYCODE_DPAD_RIGHT,
                PadAction.ACTION_KEEP,
                deviceId = deviceId,
                padIndex = padIndex
            )
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_RIGHT))
        }

        state.lastHatX = hatX
        state.lastHatY = hatY
    }

    /**
     * Procesa los TRIGGERS L2/R2 (AXIS_LTRIGGER/AXIS_BRAKE y AXIS_RTRIGGER/AXIS_GAS).
     * Si valor > 0.25f → presionado, en otro caso → soltado.
     * Solo envía eventos en los cambios de estado.
     */
    private fun processTriggers(event: MotionEvent, padIndex: Int, deviceId: Int) {
        val state = getDeviceState(deviceId)

        // Leer los 4 posibles valores de triggers (L2/R2 + soportes L2/R2 alternativos)
        val lt = event.getAxisValue(MotionEvent.AXIS_LTRIGGER)  // L2
        val rt = event.getAxisValue(MotionEvent.AXIS_RTRIGGER)  // R2
        val brake = event.getAxisValue(MotionEvent.AXIS_BRAKE) // L2 (soporte)
        val gas = event.getAxisValue(MotionEvent.AXIS_GAS)     // R2 (soporte)

        // Tomar el máximo entre los soportes
        val l2Value = maxOf(lt, brake)
        val r2Value = maxOf(rt, gas)

        // Triggers go through the user's button mapping, so L2/R2 can be remapped like any button.
        val ltKey = getMappedKeyCode(deviceId, KeyEvent.KEYCODE_BUTTON_L2)
        val rtKey = getMappedKeyCode(deviceId, KeyEvent.KEYCODE_BUTTON_R2)

        // Procesar L2
        val isLtPressed = l2Value > TRIGGER_THRESHOLD
        // The trigger is edge-triggered: one KEEP when it rises above 0.25 and one UP when it
        // falls back, with nothing in between.
        when {
            isLtPressed && !state.isLTPressed -> {
                sendKey(ltKey, PadAction.ACTION_KEEP, deviceId = deviceId, padIndex = padIndex)
            }

            !isLtPressed && state.isLTPressed -> {
                sendKey(ltKey, PadAction.ACTION_UP, deviceId = deviceId, padIndex = padIndex)
            }
        }
        state.isLTPressed = isLtPressed

        // Procesar R2
        val isRtPressed = r2Value > TRIGGER_THRESHOLD
        when {
            isRtPressed && !state.isRTPressed -> {
                sendKey(rtKey, PadAction.ACTION_KEEP, deviceId = deviceId, padIndex = padIndex)
            }

            !isRtPressed && state.isRTPressed -> {
                sendKey(rtKey, PadAction.ACTION_UP, deviceId = deviceId, padIndex = padIndex)
            }
        }
        state.isRTPressed = isRtPressed
    }

    // ── Core Input Dispatch ───────────────────────────────────
    /**
     * Envía una acción de pad al nativeCallback.
     */
    private fun sendKey(
        key: Int,
        action: PadAction,
        rage: Float = 0f,
        rageOriginal: Float = 0f,
        deviceId: Int = VIRTUAL_PAD_ID,
        padIndex: Int = 0
    ) {
        when (action) {
            PadAction.ACTION_DOWN, PadAction.ACTION_KEEP -> {
                var valueThree = 0
                if (isJoystickKeyCode(key)) {
                    // Scale the magnitude (capped at 1.0) to the joystick range 0..32766
                    valueThree = (minOf(rage * 100f, 100f) * 32766f / 100).toInt()
                } else {
                    // Buttons, DPAD and triggers pass no rage, so they are sent with value 0 and
                    // pressed = true.
                    valueThree = rage.toInt()
                }
                nativeCallback(padIndex, key, valueThree, true)
            }

            PadAction.ACTION_UP, PadAction.UNKNOWN -> {
                // UNKNOWN is treated as a release.
                nativeCallback(padIndex, key, 0, false)
            }
        }
    }

    /** Checks if a key code is a virtual joystick direction. */
    private fun isJoystickKeyCode(keyCode: Int): Boolean {
        val joystickKeys = listOf(
            110, // Left Up
            112, // Left Down
            113, // Left Left
            111, // Left Right

            120, // Right Up
            122, // Right Down
            123, // Right Left
            121, // Right Right
        )

        return joystickKeys.contains(keyCode)
    }

    /** Translates an action code to internal PadAction. */
    private fun getKeyAction(actionCode: Int): PadAction {
        return when (actionCode) {
            0 -> PadAction.ACTION_KEEP
            1 -> PadAction.ACTION_UP
            2 -> PadAction.ACTION_DOWN
            else -> PadAction.UNKNOWN
        }
    }

    // ── Direction Calculation ─────────────────────────────────
    /**
     * Obtiene la dirección del joystick (PAD_UP/RIGHT/DOWN/LEFT/etc).
     * Usa filtrado de ruido y cálculo de ángulo.
     */
    @Suppress("unused")
    private fun getDirectionFromJoystick(x: Float, y: Float): PadDirection {
        val filtered = filterNoise(x, y)
        var posX = filtered.first
        var posY = filtered.second

        if (posX == 0f && posY == 0f) return PadDirection.RELEASED

        // Calcular ángulo en grados (-180 a 180)
        val degree = atan2(-posY.toDouble(), posX.toDouble()).toFloat() * RAD_TO_DEG

        // Mapear ángulo a dirección cardinal/ordinal
        return when {
            (degree >= -22.5f && degree < 22.5f) -> PadDirection.PAD_RIGHT
            (degree >= 22.5f && degree < 67.5f) -> PadDirection.PAD_UP_RIGHT
            (degree >= 67.5f && degree < 112.5f) -> PadDirection.PAD_UP
            (degree >= 112.5f && degree < 157.5f) -> PadDirection.PAD_UP_LEFT
            (degree >= 157.5f || degree < -157.5f) -> PadDirection.PAD_LEFT
            (degree >= -157.5f && degree < -112.5f) -> PadDirection.PAD_DOWN_LEFT
            (degree >= -112.5f && degree < -67.5f) -> PadDirection.PAD_DOWN
            (degree >= -67.5f && degree < -22.5f) -> PadDirection.PAD_DOWN_RIGHT
            else -> PadDirection.UNKNOWN
        }
    }

    /**
     * Filtra el ruido de los movimientos del joystick.
     * Si ambos ejes están por debajo del umbral, devuelve 0.
     */
    private fun filterNoise(x: Float, y: Float): Pair<Float, Float> {
        // The reading is zeroed only when both axes are tiny. A small x with a large y passes
        // through unchanged.
        return if (abs(x) < NOISE_THRESHOLD && abs(y) < NOISE_THRESHOLD) {
            Pair(0f, 0f)
        } else {
            Pair(x, y)
        }
    }

    /**
     * Aplica zona muerta circular al joystick.
     * Si la distancia del centro es menor al umbral, devuelve 0.
     */
    private fun applyDeadzone(x: Float, y: Float, threshold: Float): Pair<Float, Float> {
        val distance = hypot(x.toDouble(), y.toDouble()).toFloat()
        // The deadzone is circular. (0.12, 0.12) has a radius of 0.17 and passes, while (0.16, 0)
        // has a radius of 0.16 and is zeroed.
        return if (distance < threshold) {
            Pair(0f, 0f)
        } else {
            Pair(x, y)
        }
    }

    /**
     * Libera todas las entradas activas de todos los dispositivos.
     * El parámetro padIndex no se usa; cada dispositivo usa su propio padIndex.
     */
    fun releaseAll(
        @Suppress("UNUSED_PARAMETER") padIndex: Int = 0
    ) {
        for ((deviceId, state) in deviceStates) {
            // Each device is released on the pad it currently maps to, not on the padIndex
            // argument.
            val deviceActualPadIndex = getPadIndexForDevice(deviceId)

            // Liberar todas las teclas de joystick
            releaseAllLeftStickKeys(deviceId, deviceActualPadIndex, state)
            releaseAllRightStickKeys(deviceId, deviceActualPadIndex, state)

            // Liberar triggers L2/R2
            if (state.isLTPressed) {
                sendKey(
                    getMappedKeyCode(deviceId, KeyEvent.KEYCODE_BUTTON_L2),
                    PadAction.ACTION_UP,
                    deviceId = deviceId,
                    padIndex = deviceActualPadIndex
                )
                state.isLTPressed = false
            }
            if (state.isRTPressed) {
                sendKey(
                    getMappedKeyCode(deviceId, KeyEvent.KEYCODE_BUTTON_R2),
                    PadAction.ACTION_UP,
                    deviceId = deviceId,
                    padIndex = deviceActualPadIndex
                )
                state.isRTPressed = false
            }

            // Resetear estados
            state.lastLeftDirection = PadDirection.UNKNOWN
            state.lastRightDirection = PadDirection.UNKNOWN
            state.leftWasSent = false
            state.rightWasSent = false
            state.lastHatX = 0f
            state.lastHatY = 0f
        }

        // Liberar teclas DPAD
        for ((deviceId, keyCode) in lastsPressedDpadKeys) {
            val deviceActualPadIndex = getPadIndexForDevice(deviceId)
            // DPAD keys are tracked outside DeviceState, so they are released in a separate pass.
            sendKey(
                keyCode,
                PadAction.ACTION_UP,
                deviceId = deviceId,
                padIndex = deviceActualPadIndex
            )
        }
        lastsPressedDpadKeys.clear()

        // After this, the next event from any device starts from a fresh DeviceState, with no
        // sticks or triggers held.
        deviceStates.clear()
    }

    /**
     * Convierte códigos de botones genéricos Android a KeyEvent.KEYCODE_* estándar.
     */
    private fun convertGenericButtonToStandard(keyCode: Int): Int {
        return when (keyCode) {
            // Numbered generic buttons follow the usual A, B, X, Y, L1, R1, L2, R2, Select, Start,
            // L3, R3 layout. Any other code passes through unchanged.
            KeyEvent.KEYCODE_BUTTON_1 -> KeyEvent.KEYCODE_BUTTON_A
            KeyEvent.KEYCODE_BUTTON_2 -> KeyEvent.KEYCODE_BUTTON_B
            KeyEvent.KEYCODE_BUTTON_3 -> KeyEvent.KEYCODE_BUTTON_X
            KeyEvent.KEYCODE_BUTTON_4 -> KeyEvent.KEYCODE_BUTTON_Y
            KeyEvent.KEYCODE_BUTTON_5 -> KeyEvent.KEYCODE_BUTTON_L1
            KeyEvent.KEYCODE_BUTTON_6 -> KeyEvent.KEYCODE_BUTTON_R1
            KeyEvent.KEYCODE_BUTTON_7 -> KeyEvent.KEYCODE_BUTTON_L2
            KeyEvent.KEYCODE_BUTTON_8 -> KeyEvent.KEYCODE_BUTTON_R2
            KeyEvent.KEYCODE_BUTTON_9 -> KeyEvent.KEYCODE_BUTTON_SELECT
            KeyEvent.KEYCODE_BUTTON_10 -> KeyEvent.KEYCODE_BUTTON_START
            KeyEvent.KEYCODE_BUTTON_11 -> KeyEvent.KEYCODE_BUTTON_THUMBL
            KeyEvent.KEYCODE_BUTTON_12 -> KeyEvent.KEYCODE_BUTTON_THUMBR
            else -> keyCode
        }
    }
}
