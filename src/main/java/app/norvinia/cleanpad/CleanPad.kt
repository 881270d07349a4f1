/*
 * Wraps two on-screen stick views and forwards their state changes to a native input callback
 * through an InputDispatcher. Each view's change callback picks the left or right dispatch path
 * from reverseSticks, then passes the current padIndex and, for the right path only, the inversion
 * flags. A background coroutine polls every 200 ms and force-releases any stick that is hidden but
 * still active. release() clears both views and the dispatcher for the current pad. destroy() also
 * stops the polling loop, which otherwise keeps running.
 */
package app.norvinia.cleanpad

import android.content.Context
import android.widget.FrameLayout
import app.norvinia.cleanpad.core.StickState
import app.norvinia.cleanpad.input.InputDispatcher
import app.norvinia.cleanpad.view.CleanStickView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CleanPad(
    private val context: Context,
    nativeCallback: (Int, Int, Int, Boolean) -> Unit
) {
    /**
     * Every stick event reaches nativeCallback only through this dispatcher.
     */
    private val dispatcher = InputDispatcher(nativeCallback)

    val leftStick = CleanStickView(context)
    val rightStick = CleanStickView(context)

    /**
     * Read inside the callbacks on every event, so toggling it takes effect from the next state
     * change without re-registering anything.
     */
    var reverseSticks: Boolean = false

    /**
     * Read at dispatch time and in release(), not captured when the object is built.
     */
    var padIndex: Int = 0

    /**
     * Applied only on the right dispatch path, so with reverseSticks set they act on input from
     * leftStick.
     */
    var invertRightStickX = false
    var invertRightStickY = false

    /**
     * Dispatchers.Default keeps the polling loop off the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    private var monitorJob: Job? = null

    init {
        // Callbacks are attached before the monitor starts.
        setupStickCallbacks()
        startSafetyMonitor()
    }

    private fun setupStickCallbacks() {
        leftStick.onStateChanged = { state ->
            if (reverseSticks) {
                dispatchRightStickState(state)
            } else {
                dispatchLeftStickState(state)
            }
        }

        rightStick.onStateChanged = { state ->
            if (reverseSticks) {
                dispatchLeftStickState(state)
            } else {
                dispatchRightStickState(state)
            }
        }
    }

    private fun dispatchLeftStickState(state: StickState) {
        dispatcher.dispatchLeftStick(state, padIndex)
    }

    private fun dispatchRightStickState(state: StickState) {
        dispatcher.dispatchRightStick(state, padIndex, invertRightStickX, invertRightStickY)
    }

    // Periodically releases sticks that are no longer shown but still report an active state.
    private fun startSafetyMonitor() {
        monitorJob = coroutineScope.launch {
            while (isActive) {
                // The delay comes first, so the first check runs 200 ms after construction. The
                // delay is also where cancel() from destroy() takes effect.
                delay(200)
                checkAndReleaseIfNeeded(leftStick)
                checkAndReleaseIfNeeded(rightStick)
            }
        }
    }

    private fun checkAndReleaseIfNeeded(stick: CleanStickView) {
        if (!stick.isShown && stick.currentState.isActive) {
            // forceRelease is posted to the view's UI thread because this check runs on a
            // background thread.
            stick.post { stick.forceRelease() }
        }
    }

    fun release() {
        leftStick.forceRelease()
        rightStick.forceRelease()
        // Runs after both views are reset, so the native side ends with every stick released for
        // padIndex.
        dispatcher.releaseAllSticks(padIndex)
    }

    fun destroy() {
        release()
        monitorJob?.cancel()
        monitorJob = null
    }

    fun setVisible(visible: Boolean) {
        leftStick.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        rightStick.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE

        if (!visible) {
            // Hiding releases at once instead of waiting up to 200 ms for the monitor.
            release()
        }
    }

    fun setOpacity(opacity: Float) {
        // For example, 1.3 becomes 1.0 and -0.2 becomes 0.
        val clamped = opacity.coerceIn(0f, 1f)
        leftStick.alpha = clamped
        rightStick.alpha = clamped
    }

    fun setStickSize(sizePx: Int) {
        // One square LayoutParams instance is shared by both sticks.
        val params = FrameLayout.LayoutParams(sizePx, sizePx)
        leftStick.layoutParams = params
        rightStick.layoutParams = params
    }

    fun getStates(): Pair<StickState, StickState> {
        return Pair(leftStick.currentState, rightStick.currentState)
    }

    fun isAnyStickTouched(): Boolean {
        return leftStick.isTouched || rightStick.isTouched
    }
}
