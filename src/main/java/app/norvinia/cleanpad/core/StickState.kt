package app.norvinia.cleanpad.core

/**
 * One reading of an on-screen stick: x and y are normalised to -1..1 (y positive = down), and
 * isActive is true while a finger holds the stick.
 */
data class StickState(
    val x: Float = 0f,
    val y: Float = 0f,
    val isActive: Boolean = false
)
