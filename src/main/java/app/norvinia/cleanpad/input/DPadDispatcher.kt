package app.norvinia.cleanpad.input

import android.view.KeyEvent
import app.norvinia.cleanpad.view.CleanDPadView.Direction

/**
 * Sends a D-pad direction (diagonals included) to the native callback as KEYCODE_DPAD_* presses
 * with value 0, releasing the keys of the previous direction that are no longer held.
 */
class DPadDispatcher(
    private val nativeCallback: (Int, Int, Int, Boolean) -> Unit // padIndex, keyCode, value, isPressed
) {
    private val held = mutableMapOf<Int, Set<Int>>() // padIndex -> keys

    fun dispatch(direction: Direction, padIndex: Int) {
        val keys = keysFor(direction)
        val before = held[padIndex].orEmpty()
        for (key in before - keys) nativeCallback(padIndex, key, 0, false)
        for (key in keys - before) nativeCallback(padIndex, key, 0, true)
        held[padIndex] = keys
    }

    fun release(padIndex: Int) = dispatch(Direction.NONE, padIndex)

    private fun keysFor(direction: Direction): Set<Int> = when (direction) {
        Direction.NONE -> emptySet()
        Direction.UP -> setOf(KeyEvent.KEYCODE_DPAD_UP)
        Direction.UP_RIGHT -> setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        Direction.RIGHT -> setOf(KeyEvent.KEYCODE_DPAD_RIGHT)
        Direction.DOWN_RIGHT -> setOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        Direction.DOWN -> setOf(KeyEvent.KEYCODE_DPAD_DOWN)
        Direction.DOWN_LEFT -> setOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        Direction.LEFT -> setOf(KeyEvent.KEYCODE_DPAD_LEFT)
        Direction.UP_LEFT -> setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
    }
}
