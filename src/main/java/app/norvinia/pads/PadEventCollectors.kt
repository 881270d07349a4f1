package app.norvinia.pads

import android.util.Size
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.pelreno.radialgamepad.library.event.Event
import kotlinx.coroutines.flow.FlowCollector

/** Collects a button dial's events: each button event goes to PadConfigs.handleKeyEvent. */
open class PadEventCollector(protected val padConfigs: PadConfigs) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        padConfigs.handleKeyEvent(value)
    }
}

/** The right stick dial: its direction events become the right-stick keys of the virtual pad. */
class RightJoystickEventCollector(padConfigs: PadConfigs) : PadEventCollector(padConfigs) {
    override suspend fun emit(value: Event) {
        if (value is Event.Direction) {
            padConfigs.sendRightStickKey(value.xAxis, value.yAxis, value.haptic, PadConfigs.VIRTUAL_PAD_ID)
        } else {
            super.emit(value)
        }
    }
}

/** The left stick dial: its direction events become the left-stick keys of the virtual pad. */
class LeftJoystickEventCollector(padConfigs: PadConfigs) : PadEventCollector(padConfigs) {
    override suspend fun emit(value: Event) {
        if (value is Event.Direction) {
            padConfigs.sendLeftStickKey(value.xAxis, value.yAxis, value.haptic, PadConfigs.VIRTUAL_PAD_ID)
        } else {
            super.emit(value)
        }
    }
}

/**
 * The cross dial: a direction event presses the D-pad keys of its sector (two for a diagonal)
 * after releasing those of the previous sector; centring releases them.
 */
class CrossEventCollector(padConfigs: PadConfigs) : PadEventCollector(padConfigs) {
    override suspend fun emit(value: Event) {
        if (value !is Event.Direction) return super.emit(value)
        val direction = padConfigs.getDirectionFromDPad(value.xAxis, value.yAxis)
        if (direction == padConfigs.lastCrossDirection) return
        padConfigs.clearLastsPressCrossDial(padConfigs)
        padConfigs.lastCrossDirection = direction
        val keys = when (direction) {
            PadDirection.PAD_UP -> listOf(KeyEvent.KEYCODE_DPAD_UP)
            PadDirection.PAD_RIGHT -> listOf(KeyEvent.KEYCODE_DPAD_RIGHT)
            PadDirection.PAD_DOWN -> listOf(KeyEvent.KEYCODE_DPAD_DOWN)
            PadDirection.PAD_LEFT -> listOf(KeyEvent.KEYCODE_DPAD_LEFT)
            PadDirection.PAD_UP_LEFT -> listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
            PadDirection.PAD_UP_RIGHT -> listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
            PadDirection.PAD_DOWN_RIGHT -> listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
            PadDirection.PAD_DOWN_LEFT -> listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
            PadDirection.RELEASED, PadDirection.UNKNOWN -> emptyList()
        }
        if (keys.isEmpty()) return
        keys.forEach { padConfigs.sendKey(it, PadAction.ACTION_DOWN, deviceId = PadConfigs.VIRTUAL_PAD_ID) }
        padConfigs.lastsPressCrossDial.add(keys)
    }
}

/** Waits for the dial's next layout pass, then reports its new size once. */
class DialViewLayoutListener(
    private val view: FrameLayout,
    @Suppress("unused") private val params: ViewGroup.LayoutParams,
    private val onResize: (Size) -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        onResize(Size(view.width, view.height))
    }
}
