package app.norvinia.cleanpad.input

import app.norvinia.cleanpad.core.StickState
import kotlin.math.abs

/**
 * Sends on-screen stick states to the native callback as direction keys: 110 up, 111 right,
 * 112 down, 113 left for the left stick and 120-123 for the right one, each pressed with the
 * magnitude of its axis (capped at 1) times 32766. Directions no longer held are released.
 */
class InputDispatcher(
    private val nativeCallback: (Int, Int, Int, Boolean) -> Unit // padIndex, keyCode, value, isPressed
) {
    // Keys held per (padIndex, right stick?)
    private val held = mutableMapOf<Pair<Int, Boolean>, Set<Int>>()

    fun dispatchLeftStick(state: StickState, padIndex: Int) {
        dispatch(state.x, state.y, state.isActive, padIndex, right = false)
    }

    fun dispatchRightStick(state: StickState, padIndex: Int, invertX: Boolean, invertY: Boolean) {
        val x = if (invertX) -state.x else state.x
        val y = if (invertY) -state.y else state.y
        dispatch(x, y, state.isActive, padIndex, right = true)
    }

    /** Releases all eight stick keys of this pad, held or not. */
    fun releaseAllSticks(padIndex: Int) {
        held.remove(padIndex to false)
        held.remove(padIndex to true)
        for (key in LEFT_KEYS + RIGHT_KEYS) nativeCallback(padIndex, key, 0, false)
    }

    private fun dispatch(x: Float, y: Float, active: Boolean, padIndex: Int, right: Boolean) {
        val (up, rightKey, down, left) = if (right) RIGHT_KEYS else LEFT_KEYS
        val pressed = mutableMapOf<Int, Float>()
        if (active) {
            if (x > DEADZONE) pressed[rightKey] = x
            if (x < -DEADZONE) pressed[left] = -x
            if (y < -DEADZONE) pressed[up] = -y
            if (y > DEADZONE) pressed[down] = y
        }
        val slot = padIndex to right
        for (key in held[slot].orEmpty() - pressed.keys) nativeCallback(padIndex, key, 0, false)
        for ((key, magnitude) in pressed) {
            nativeCallback(padIndex, key, (minOf(abs(magnitude), 1f) * 32766f).toInt(), true)
        }
        held[slot] = pressed.keys.toSet()
    }

    private companion object {
        const val DEADZONE = 0.05f
        val LEFT_KEYS = listOf(110, 111, 112, 113)  // up, right, down, left
        val RIGHT_KEYS = listOf(120, 121, 122, 123)
    }
}
