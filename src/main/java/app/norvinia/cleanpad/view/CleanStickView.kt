/*
 * Draws a single-touch joystick: an outer ring and a knob that follows one tracked finger. Touch
 * coordinates go to the StickInputProcessor, which returns a StickState. The view scales that
 * state back into a knob pixel position, reports it through onStateChanged and redraws. Center and
 * radii come from onSizeChanged, so touches before the first layout work against zero sizes. The
 * simulate methods move only the drawn knob and leave the processor state and callback alone.
 */
package app.norvinia.cleanpad.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.norvinia.cleanpad.core.CleanPadConfig
import app.norvinia.cleanpad.core.StickState
import app.norvinia.cleanpad.haptic.CleanPadHaptics
import app.norvinia.cleanpad.input.StickInputProcessor

/**
 * Custom View for CleanPad joystick.
 *
 * Features:
 * - Outer ring with stroke (~70% radius)
 * - Inner knob (~45% radius) that moves with touch
 */
class CleanStickView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // -------------------------------------------------------------------------
    // Configuration
    // -------------------------------------------------------------------------

    /**
     * Set the idle (not pressed) stroke color for the outer ring.
     * Defaults to [CleanPadConfig.Colors.strokeColor].
     */
    var strokeColor: Int
        get() = outerStrokePaint.color
        set(value) { 
            // The getter reads only the outer ring paint, but the setter also gives the knob
            // outline the same color.
            outerStrokePaint.color = value
            knobStrokePaint.color = value
            invalidate() 
        }

    /**
     * Set the fill color for the inner knob when idle.
     * Defaults to [CleanPadConfig.Colors.stickKnobFillColor].
     */
    var knobFillColor: Int
        get() = knobPaint.color
        set(value) { 
            knobPaint.color = value
            invalidate() 
        }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------

    /**
     * Called when stick position changes.
     */
    var onStateChanged: ((StickState) -> Unit)? = null

    // -------------------------------------------------------------------------
    // Internal state
    // -------------------------------------------------------------------------

    private val inputProcessor = StickInputProcessor()
    
    /**
     * Stays at (0,0) until onSizeChanged runs.
     */
    private var center: PointF = PointF(0f, 0f)
    private var knobPosition: PointF = PointF(0f, 0f)
    private var outerRadius: Float = 0f
    private var innerRadius: Float = 0f
    /**
     * A value of -1 means no finger is tracked. It also acts as the pressed flag for onDraw and
     * isTouched.
     */
    private var trackedPointerId: Int = -1

    // -------------------------------------------------------------------------
    // Paints
    // -------------------------------------------------------------------------

    private val outerStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.stickKnobFillColor()
        style = Paint.Style.FILL
    }

    private val knobPressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.pressedFillColor()
        style = Paint.Style.FILL
    }

    private val knobStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    // -------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        
        // Sizing from the smaller side keeps both circles inside the view. For w=400 and h=300,
        // minDim is 300, so outerRadius is 105 and innerRadius is 67.5.
        val minDim = minOf(w, h).toFloat()
        // The knob reset below also drops any offset from a touch in progress. The next move event
        // places the knob again.
        center.set(w / 2f, h / 2f)
        
        // Outer ring: 70% of min(w,h)/2
        outerRadius = (minDim / 2f) * 0.70f
        
        // Inner knob: 45% of min(w,h)/2
        innerRadius = (minDim / 2f) * 0.45f
        
        // Reset knob to center
        knobPosition.set(center.x, center.y)
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw outer ring (stroke only)
        canvas.drawCircle(center.x, center.y, outerRadius, outerStrokePaint)

        // Draw inner knob (fill + stroke)
        val knobPaintToUse = if (trackedPointerId != -1) knobPressedPaint else knobPaint
        // The fill comes first so the outline drawn after it stays visible on top. The pressed
        // fill follows a tracked pointer only, so simulatePosition keeps the idle fill.
        canvas.drawCircle(knobPosition.x, knobPosition.y, innerRadius, knobPaintToUse)
        canvas.drawCircle(knobPosition.x, knobPosition.y, innerRadius, knobStrokePaint)
    }

    // -------------------------------------------------------------------------
    // Touch handling
    // -------------------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view returns false and does not consume the event.
        if (!isEnabled) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (trackedPointerId == -1) {
                    // On ACTION_DOWN the only pointer is at index 0, so its id is the one tracked
                    // for the rest of the gesture.
                    trackedPointerId = event.getPointerId(0)
                    handleTouchStart(event.x, event.y)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (trackedPointerId != -1) {
                    // The index can be -1 if the tracked pointer is missing from this event, and
                    // then the move is skipped.
                    val pointerIndex = event.findPointerIndex(trackedPointerId)
                    if (pointerIndex != -1) {
                        handleTouchMove(event.getX(pointerIndex), event.getY(pointerIndex))
                    }
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                handleTouchEnd()
                trackedPointerId = -1
            }

            // Extra fingers are consumed but change nothing, so a second touch cannot take over
            // the stick.
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Ignore additional pointers - stick uses only one
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val upPointerIndex = event.actionIndex
                val upPointerId = event.getPointerId(upPointerIndex)
                // Only lifting the tracked finger ends the stick. Other fingers lifting are
                // ignored.
                if (upPointerId == trackedPointerId) {
                    handleTouchEnd()
                    trackedPointerId = -1
                }
            }

            else -> return super.onTouchEvent(event)
        }
        // Returning true for handled actions keeps the view receiving the rest of the gesture.
        return true
    }

    private fun handleTouchStart(x: Float, y: Float) {
        CleanPadHaptics.performPress()
        // The processor starts from the view center, not the touch point, so the displacement is
        // always measured from the middle. The following move call reports a state right away on
        // touch down.
        inputProcessor.onTouchStart(center.x, center.y)
        handleTouchMove(x, y)
    }

    private fun handleTouchMove(x: Float, y: Float) {
        // outerRadius is passed as the travel limit for the processor.
        val state = inputProcessor.onTouchMove(x, y, outerRadius)
        
        // Update knob position based on normalized state and radius
        updateKnobPosition(state)
        
        // The callback fires on every move that reaches this method, even when the state is
        // unchanged.
        onStateChanged?.invoke(state)
        invalidate()
    }

    private fun handleTouchEnd() {
        val state = inputProcessor.onTouchEnd()
        // The knob snaps to the center whatever the returned state holds.
        knobPosition.set(center.x, center.y)
        onStateChanged?.invoke(state)
        invalidate()
    }

    /**
     * maxTravel lets the knob pass the ring by 45% of its own radius. With outerRadius 105 and
     * innerRadius 67.5, maxTravel is 105 − 37.125 = 67.875. A state x of 1 puts the knob center
     * 67.875 px right of the view center.
     */
    private fun updateKnobPosition(state: StickState) {
        // Maximum knob travel from the center
        val maxTravel = outerRadius - (innerRadius * 0.55f)
        knobPosition.x = center.x + (state.x * maxTravel)
        knobPosition.y = center.y + (state.y * maxTravel)
    }

    /**
     * Forcefully releases the stick and clears the tracked pointer.
     */
    fun forceRelease() {
        // The guard skips the callback when nothing is active. It also covers a processor that is
        // still active with no tracked pointer.
        if (trackedPointerId != -1 || inputProcessor.isActive) {
            val state = inputProcessor.forceRelease()
            trackedPointerId = -1
            knobPosition.set(center.x, center.y)
            onStateChanged?.invoke(state)
            invalidate()
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Current normalized state of the stick.
     */
    val currentState: StickState
        get() = inputProcessor.currentState

    /**
     * Whether the stick is currently being touched.
     */
    val isTouched: Boolean
        get() = trackedPointerId != -1

    /**
     * Set custom colors for all stick elements.
     */
    fun setColors(
        outerStrokeColor: Int = Color.argb(120, 255, 255, 255),
        knobColor: Int = Color.argb(160, 255, 255, 255),
        pressedColor: Int = Color.argb(200, 255, 255, 255),
        knobStrokeColor: Int = Color.argb(200, 255, 255, 255)
    ) {
        // Calling this with no arguments applies white at several alphas. That replaces the colors
        // from CleanPadConfig and any strokeColor set earlier.
        outerStrokePaint.color = outerStrokeColor
        knobPaint.color = knobColor
        knobPressedPaint.color = pressedColor
        knobStrokePaint.color = knobStrokeColor
        invalidate()
    }

    // -------------------------------------------------------------------------
    // Simulation
    // -------------------------------------------------------------------------

    /**
     * Set the knob position manually (visual only).
     * Does NOT trigger onStateChanged.
     */
    fun simulatePosition(x: Float, y: Float) {
        // This uses the same scaling as updateKnobPosition. The inputs are not clamped here, so
        // values beyond ±1 push the knob further out. currentState stays unchanged.
        val maxTravel = outerRadius - (innerRadius * 0.55f)
        knobPosition.x = center.x + (x * maxTravel)
        knobPosition.y = center.y + (y * maxTravel)
        invalidate()
    }

    /**
     * Reset the knob to center position (visual only).
     */
    fun simulateRelease() {
        // Only the drawn knob moves. trackedPointerId and the processor are untouched, so a real
        // touch in progress moves the knob again on its next move.
        knobPosition.set(center.x, center.y)
        invalidate()
    }
}
