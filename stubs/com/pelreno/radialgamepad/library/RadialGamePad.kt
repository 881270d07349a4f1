// Stand-in for the radial gamepad library's view (com.pelreno.radialgamepad.library.RadialGamePad,
// a fork no registry serves). A plain View that draws nothing; touches on it become events by its
// config (a button per sector, or one analog stick), exposed as a Flow for the callers to collect.
// enable(false) ignores touches.
package com.pelreno.radialgamepad.library

import android.annotation.SuppressLint
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.pelreno.radialgamepad.library.config.RadialGamePadConfig
import com.pelreno.radialgamepad.library.event.Event
import com.pelreno.radialgamepad.library.haptics.actuators.VibrationEffectActuator
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Follows one pointer only: ACTION_POINTER_DOWN and ACTION_POINTER_UP match no branch of the when,
 * and x and y are the first finger's, so a second finger neither presses nor releases anything.
 * The library's pad tracks several touches at once.
 */
@SuppressLint("ViewConstructor")
class RadialGamePad(
    val config: RadialGamePadConfig,
    val marginsInDp: Float,
    context: Context,
) : View(context) {
    private val eventsFlow = MutableSharedFlow<Event>(extraBufferCapacity = 64)
    private var enabledInput = true
    private var pressedId: Int? = null

    fun events(): Flow<Event> = eventsFlow.asSharedFlow()

    fun enable(enabled: Boolean) {
        if (!enabled) release()
        enabledInput = enabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enabledInput) return false
        val r = minOf(width, height) / 2f
        if (r <= 0f) return false
        val dx = (event.x - width / 2f) / r
        val dy = (event.y - height / 2f) / r
        val stick = config.stickId
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val first = event.actionMasked == MotionEvent.ACTION_DOWN
                if (stick != null) {
                    val len = maxOf(1f, hypot(dx, dy))
                    emit(Event.Direction(stick, dx / len, dy / len, if (first) Event.HAPTIC_PRESS else Event.HAPTIC_KEEP))
                } else {
                    val id = buttonAt(dx, dy) ?: return false
                    if (id != pressedId) {
                        release()
                        pressedId = id
                        emit(Event.Button(id, MotionEvent.ACTION_DOWN, Event.HAPTIC_PRESS))
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (stick != null) emit(Event.Direction(stick, 0f, 0f, Event.HAPTIC_RELEASE)) else release()
        }
        return true
    }

    private fun buttonAt(dx: Float, dy: Float): Int? {
        val ids = config.buttons
        if (ids.size <= 1) return ids.firstOrNull()
        val sector = 2 * PI / ids.size
        val angle = (atan2(-dy.toDouble(), dx.toDouble()) + sector / 2 + 2 * PI) % (2 * PI)
        return ids[(angle / sector).toInt().coerceIn(0, ids.size - 1)]
    }

    private fun release() {
        val id = pressedId ?: return
        pressedId = null
        emit(Event.Button(id, MotionEvent.ACTION_UP, Event.HAPTIC_RELEASE))
    }

    private fun emit(event: Event) {
        val press = (event as? Event.Button)?.haptic == Event.HAPTIC_PRESS ||
            (event as? Event.Direction)?.haptic == Event.HAPTIC_PRESS
        if (press && VibrationEffectActuator.vibrateDials) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        eventsFlow.tryEmit(event)
    }
}
