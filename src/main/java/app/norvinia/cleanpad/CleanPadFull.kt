package app.norvinia.cleanpad

import android.content.Context
import android.view.KeyEvent
import app.norvinia.cleanpad.core.StickState
import app.norvinia.cleanpad.input.CleanPadPhysicalController
import app.norvinia.cleanpad.input.DPadDispatcher
import app.norvinia.cleanpad.input.InputDispatcher
import app.norvinia.cleanpad.view.CleanButtonView
import app.norvinia.cleanpad.view.CleanButtonView.ButtonShape
import app.norvinia.cleanpad.view.CleanDPadView
import app.norvinia.cleanpad.view.CleanStickView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The whole on-screen pad: CleanPad's two sticks plus the D-pad and twelve buttons. Buttons send
 * their KEYCODE_BUTTON_* code with value 0, the D-pad KEYCODE_DPAD_* codes, and the sticks go
 * through [InputDispatcher] after the stick sensitivity is applied. The host places the views.
 *
 * Each part is reachable both as a property (pad.buttonA) and as a getter function
 * (pad.getButtonA()); the properties carry their own JVM names so the two do not clash.
 */
class CleanPadFull(
    context: Context,
    private val nativeCallback: (Int, Int, Int, Boolean) -> Unit // padIndex, keyCode, value, isPressed
) {
    private val dispatcher = InputDispatcher(nativeCallback)
    private val dpadDispatcher = DPadDispatcher(nativeCallback)

    @get:JvmName("leftStick") val leftStick = CleanStickView(context)
    @get:JvmName("rightStick") val rightStick = CleanStickView(context)
    @get:JvmName("dpad") val dpad = CleanDPadView(context)

    // Face buttons follow their place on the pad: A bottom (✕), B right (○), X left (□), Y top (△).
    @get:JvmName("buttonA") val buttonA = button(context, KeyEvent.KEYCODE_BUTTON_A, "✕", ButtonShape.CIRCLE)
    @get:JvmName("buttonB") val buttonB = button(context, KeyEvent.KEYCODE_BUTTON_B, "○", ButtonShape.CIRCLE)
    @get:JvmName("buttonX") val buttonX = button(context, KeyEvent.KEYCODE_BUTTON_X, "□", ButtonShape.CIRCLE)
    @get:JvmName("buttonY") val buttonY = button(context, KeyEvent.KEYCODE_BUTTON_Y, "△", ButtonShape.CIRCLE)
    @get:JvmName("buttonL1") val buttonL1 = button(context, KeyEvent.KEYCODE_BUTTON_L1, "L1", ButtonShape.SHOULDER)
    @get:JvmName("buttonL2") val buttonL2 = button(context, KeyEvent.KEYCODE_BUTTON_L2, "L2", ButtonShape.SHOULDER)
    @get:JvmName("buttonL3") val buttonL3 = button(context, KeyEvent.KEYCODE_BUTTON_THUMBL, "L3", ButtonShape.PILL)
    @get:JvmName("buttonR1") val buttonR1 = button(context, KeyEvent.KEYCODE_BUTTON_R1, "R1", ButtonShape.SHOULDER)
    @get:JvmName("buttonR2") val buttonR2 = button(context, KeyEvent.KEYCODE_BUTTON_R2, "R2", ButtonShape.SHOULDER)
    @get:JvmName("buttonR3") val buttonR3 = button(context, KeyEvent.KEYCODE_BUTTON_THUMBR, "R3", ButtonShape.PILL)
    @get:JvmName("buttonStart") val buttonStart = button(context, KeyEvent.KEYCODE_BUTTON_START, "START", ButtonShape.RECT)
    @get:JvmName("buttonSelect") val buttonSelect = button(context, KeyEvent.KEYCODE_BUTTON_SELECT, "SELECT", ButtonShape.RECT)

    fun getLeftStick(): CleanStickView = leftStick
    fun getRightStick(): CleanStickView = rightStick
    fun getDpad(): CleanDPadView = dpad
    fun getButtonA(): CleanButtonView = buttonA
    fun getButtonB(): CleanButtonView = buttonB
    fun getButtonX(): CleanButtonView = buttonX
    fun getButtonY(): CleanButtonView = buttonY
    fun getButtonL1(): CleanButtonView = buttonL1
    fun getButtonL2(): CleanButtonView = buttonL2
    fun getButtonL3(): CleanButtonView = buttonL3
    fun getButtonR1(): CleanButtonView = buttonR1
    fun getButtonR2(): CleanButtonView = buttonR2
    fun getButtonR3(): CleanButtonView = buttonR3
    fun getButtonStart(): CleanButtonView = buttonStart
    fun getButtonSelect(): CleanButtonView = buttonSelect

    fun getAllButtons(): List<CleanButtonView> = listOf(
        buttonA, buttonB, buttonX, buttonY, buttonL1, buttonL2, buttonL3,
        buttonR1, buttonR2, buttonR3, buttonStart, buttonSelect
    )

    private var padIndex = 0
    private var reverseSticks = false
    private var invertRightStickX = false
    private var invertRightStickY = false
    private var leftStickSensitivity = 1.0f
    private var rightStickSensitivity = 1.0f

    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    private var monitorJob: Job? = null

    init {
        // With reverseSticks the left view drives the right stick (and its inversion) and the
        // other way round; each stick keeps the sensitivity of the stick it drives.
        leftStick.onStateChanged = { state -> if (reverseSticks) dispatchRight(state) else dispatchLeft(state) }
        rightStick.onStateChanged = { state -> if (reverseSticks) dispatchLeft(state) else dispatchRight(state) }
        dpad.onDirectionChanged = { direction -> dpadDispatcher.dispatch(direction, padIndex) }
        startSafetyMonitor()
    }

    private fun button(context: Context, keyCode: Int, label: String, shape: ButtonShape) =
        CleanButtonView(context).apply {
            setKeyCode(keyCode)
            setLabel(label)
            setButtonShape(shape)
            setOnButtonPressed { nativeCallback(padIndex, keyCode, 0, true) }
            setOnButtonReleased { nativeCallback(padIndex, keyCode, 0, false) }
        }

    private fun dispatchLeft(state: StickState) {
        dispatcher.dispatchLeftStick(withSensitivity(state, leftStickSensitivity), padIndex)
    }

    private fun dispatchRight(state: StickState) {
        dispatcher.dispatchRightStick(withSensitivity(state, rightStickSensitivity), padIndex, invertRightStickX, invertRightStickY)
    }

    private fun withSensitivity(state: StickState, sensitivity: Float): StickState =
        state.copy(
            x = CleanPadPhysicalController.applySensitivity(state.x, sensitivity),
            y = CleanPadPhysicalController.applySensitivity(state.y, sensitivity)
        )

    // A stick hidden while still active is released within about 200 ms.
    private fun startSafetyMonitor() {
        monitorJob = coroutineScope.launch {
            while (isActive) {
                delay(200)
                for (stick in listOf(leftStick, rightStick)) {
                    if (!stick.isShown && stick.currentState.isActive) stick.post { stick.forceRelease() }
                }
            }
        }
    }

    fun getPadIndex(): Int = padIndex
    fun setPadIndex(index: Int) { padIndex = index }
    fun setReverseSticks(reverse: Boolean) { reverseSticks = reverse }
    fun setInvertRightStickX(invert: Boolean) { invertRightStickX = invert }
    fun setInvertRightStickY(invert: Boolean) { invertRightStickY = invert }
    fun setLeftStickSensitivity(sensitivity: Float) { leftStickSensitivity = sensitivity }
    fun setRightStickSensitivity(sensitivity: Float) { rightStickSensitivity = sensitivity }

    /** Lets go of everything held and tells the native side both sticks are released. */
    fun release() {
        leftStick.forceRelease()
        rightStick.forceRelease()
        dpad.forceRelease()
        getAllButtons().forEach { it.forceRelease() }
        dispatcher.releaseAllSticks(padIndex)
        dpadDispatcher.release(padIndex)
    }

    fun destroy() {
        release()
        monitorJob?.cancel()
        monitorJob = null
    }
}
