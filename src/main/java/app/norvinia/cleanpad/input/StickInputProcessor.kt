package app.norvinia.cleanpad.input

import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.core.StickState
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Turns touch positions on a stick view into a normalised [StickState]: the offset from the
 * centre given to onTouchStart, divided by the radius and clamped to the unit circle. With
 * CleanPadManager.axisSnappingEnabled, a reading close to an axis is put on it.
 */
class StickInputProcessor {
    private var centerX = 0f
    private var centerY = 0f

    var currentState: StickState = StickState()
        private set

    val isActive: Boolean
        get() = currentState.isActive

    fun onTouchStart(cx: Float, cy: Float) {
        centerX = cx
        centerY = cy
    }

    fun onTouchMove(x: Float, y: Float, radius: Float): StickState {
        if (radius <= 0f) return currentState
        var nx = (x - centerX) / radius
        var ny = (y - centerY) / radius
        val length = hypot(nx, ny)
        if (length > 1f) {
            nx /= length
            ny /= length
        }
        if (CleanPadManager.axisSnappingEnabled) {
            // Within about 15 degrees of an axis the other component is dropped.
            if (abs(ny) < abs(nx) * SNAP_RATIO) ny = 0f
            else if (abs(nx) < abs(ny) * SNAP_RATIO) nx = 0f
        }
        currentState = StickState(nx, ny, true)
        return currentState
    }

    fun onTouchEnd(): StickState {
        currentState = StickState()
        return currentState
    }

    fun forceRelease(): StickState = onTouchEnd()

    private companion object {
        const val SNAP_RATIO = 0.27f // tan(15°)
    }
}
