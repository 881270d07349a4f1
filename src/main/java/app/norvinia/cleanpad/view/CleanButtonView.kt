package app.norvinia.cleanpad.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.norvinia.cleanpad.core.CleanPadConfig
import app.norvinia.cleanpad.haptic.CleanPadHaptics

/**
 * Custom View for one CleanPad button.
 *
 * Draws its shape as an outline (filled while pressed) with either a face-button symbol
 * (label "✕", "○", "□" or "△", painted with the icon tint) or the label as text. Wide shapes
 * measure wider than tall when their width is WRAP_CONTENT.
 */
class CleanButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class ButtonShape { CIRCLE, SHOULDER, RECT, TRIANGLE, PILL }

    private var shape = ButtonShape.CIRCLE
    val buttonShape: ButtonShape
        get() = shape

    private var label = ""
    var keyCode: Int = 0
        private set

    private var onButtonPressed: (() -> Unit)? = null
    private var onButtonReleased: (() -> Unit)? = null

    /** True while a finger holds the button. */
    private var touchPressed = false
    /** Visual-only press set by simulatePress. */
    private var simulatedPressed = false

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private val pressedFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.pressedFillColor()
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private val path = Path()

    fun setButtonShape(shape: ButtonShape) {
        this.shape = shape
        requestLayout()
        invalidate()
    }

    fun setLabel(label: String) {
        this.label = label
        invalidate()
    }

    fun setKeyCode(keyCode: Int) {
        this.keyCode = keyCode
    }

    fun setStrokeColor(color: Int) {
        strokePaint.color = color
        invalidate()
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }

    fun setIconTint(color: Int) {
        iconPaint.color = color
        invalidate()
    }

    fun setOnButtonPressed(listener: () -> Unit) {
        onButtonPressed = listener
    }

    fun setOnButtonReleased(listener: (() -> Unit)?) {
        onButtonReleased = listener
    }

    /** Shows the button pressed (visual only; no callback). */
    fun simulatePress() {
        simulatedPressed = true
        invalidate()
    }

    /** Ends a simulated press (visual only). */
    fun simulateRelease() {
        simulatedPressed = false
        invalidate()
    }

    /** Releases a held button, firing the release callback. */
    fun forceRelease() {
        if (touchPressed) {
            touchPressed = false
            onButtonReleased?.invoke()
            invalidate()
        }
    }

    private fun widthRatio(): Float = when (shape) {
        ButtonShape.SHOULDER -> 2.0f
        ButtonShape.RECT, ButtonShape.PILL -> 1.4f
        ButtonShape.CIRCLE, ButtonShape.TRIANGLE -> 1.0f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val width = resolveSize((height * widthRatio()).toInt(), widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled lets the event go to other handlers.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchPressed = true
                CleanPadHaptics.performPress()
                onButtonPressed?.invoke()
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                forceRelease()
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> forceRelease()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = strokePaint.strokeWidth
        rect.set(inset, inset, width - inset, height - inset)
        if (rect.width() <= 0f || rect.height() <= 0f) return

        path.reset()
        when (shape) {
            ButtonShape.CIRCLE -> path.addCircle(rect.centerX(), rect.centerY(), minOf(rect.width(), rect.height()) / 2f, Path.Direction.CW)
            ButtonShape.PILL -> path.addRoundRect(rect, rect.height() / 2f, rect.height() / 2f, Path.Direction.CW)
            ButtonShape.SHOULDER -> path.addRoundRect(rect, rect.height() / 3f, rect.height() / 3f, Path.Direction.CW)
            ButtonShape.RECT -> path.addRoundRect(rect, rect.height() / 6f, rect.height() / 6f, Path.Direction.CW)
            ButtonShape.TRIANGLE -> {
                path.moveTo(rect.centerX(), rect.top)
                path.lineTo(rect.right, rect.bottom)
                path.lineTo(rect.left, rect.bottom)
                path.close()
            }
        }
        if (touchPressed || simulatedPressed) canvas.drawPath(path, pressedFillPaint)
        canvas.drawPath(path, strokePaint)

        val cx = rect.centerX()
        val cy = rect.centerY()
        val r = minOf(rect.width(), rect.height()) * 0.22f
        when (label) {
            "✕" -> {
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, iconPaint)
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, iconPaint)
            }
            "○" -> canvas.drawCircle(cx, cy, r, iconPaint)
            "□" -> canvas.drawRect(cx - r, cy - r, cx + r, cy + r, iconPaint)
            "△" -> {
                path.reset()
                path.moveTo(cx, cy - r * 1.1f)
                path.lineTo(cx + r * 1.1f, cy + r * 0.8f)
                path.lineTo(cx - r * 1.1f, cy + r * 0.8f)
                path.close()
                canvas.drawPath(path, iconPaint)
            }
            else -> if (label.isNotEmpty()) {
                textPaint.textSize = rect.height() * 0.42f
                canvas.drawText(label, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            }
        }
    }
}
