package app.norvinia.cleanpad.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.norvinia.cleanpad.core.CleanPadConfig
import app.norvinia.cleanpad.haptic.CleanPadHaptics
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Custom View for CleanPad's arrow D-Pad.
 *
 * Features:
 * - Arrow-shaped directional buttons (Left, Right, Up, Down) with a slash cut
 * - Optional diagonal indicators
 */
class CleanDPadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // -------------------------------------------------------------------------
    // Configuration
    // -------------------------------------------------------------------------

    enum class Direction {
        NONE,
        UP,
        UP_RIGHT,
        RIGHT,
        DOWN_RIGHT,
        DOWN,
        DOWN_LEFT,
        LEFT,
        UP_LEFT
    }

    /** Whether diagonal directions are enabled (default: true) */
    var enableDiagonals: Boolean = true

    /**
     * Dead zone radius as a fraction of total view radius (default: 0.12 = 12%).
     */
    var deadzone: Float = 0.12f

    /**
     * Stroke color for idle (not pressed) arrow outlines.
     */
    var strokeColor: Int
        get() = arrowStrokePaint.color
        set(value) { 
            // Assigning a global stroke color discards every per-direction color. Call
            // setDirectionColor again afterwards for any that should stay.
            arrowStrokePaint.color = value
            // Clear individual colors so they use the new global color
            directionColors.clear()
            invalidate() 
        }

    /**
     * Set individual color for a specific direction using [Direction].
     * This color will be used for the stroke when the direction is idle (not pressed).
     */
    fun setDirectionColor(direction: Direction, color: Int) {
        directionColors[direction] = color
        invalidate()
    }

    /**
     * Get the color assigned to a specific direction, or [strokeColor] if none.
     */
    fun getDirectionColor(direction: Direction): Int {
        // With no per-direction entry this reports the shared idle stroke color, the same color
        // drawArrowAtAngle falls back to.
        return directionColors[direction] ?: arrowStrokePaint.color
    }

    /**
     * Clear all individual direction colors and reset to use default [strokeColor].
     */
    fun clearDirectionColors() {
        directionColors.clear()
        invalidate()
    }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------

    /** Called when the D-Pad direction changes. */
    var onDirectionChanged: ((Direction) -> Unit)? = null

    // -------------------------------------------------------------------------
    // Internal state
    // -------------------------------------------------------------------------

    var currentDirection: Direction = Direction.NONE
        /**
         * Changes only through setDirection and release. Simulated directions never land here.
         */
        private set

    // Simulated direction, shown instead of the touch direction while set
    private var simulatedDirection: Direction = Direction.NONE

    /**
     * -1 means no finger is being followed. A real pointer id is never negative.
     */
    private var trackedPointerId: Int = -1

    private var center = PointF(0f, 0f)
    private var radius = 0f
    private var diagonalIndicatorRadius = 0f

    // Map of direction-specific colors
    private val directionColors = mutableMapOf<Direction, Int>()

    // -------------------------------------------------------------------------
    // Paints
    // -------------------------------------------------------------------------

    private val arrowStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    private val pressedStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.pressedStrokeColor()
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    private val pressedFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.pressedFillColor()
        style = Paint.Style.FILL
    }

    private val diagonalNormalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.strokeColor()
        style = Paint.Style.FILL
        alpha = 60
    }

    private val diagonalActivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CleanPadConfig.Colors.pressedStrokeColor()
        style = Paint.Style.FILL
    }

    // Reusable path for arrow shape - updated in onSizeChanged
    private val arrowPath = Path()
    
    // Slash cut parameters as fractions of the arrow's width/height
    private val X_START = -0.13f   // Where slash starts (left)
    private val X_END = 0.10f      // Inset of the tip edges from the right
    private val X_MID = 0.25f      // Where slash ends (mid)
    private val Y_SPACING = 0.20f  // Spacing between top/bottom edges

    // -------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        center.set(w / 2f, h / 2f)
        // Use 90% of available space
        radius = minOf(w, h) / 2f * 0.9f
        // The dots scale with the view. A 200 px short side gives a dot radius of about 6.7.
        diagonalIndicatorRadius = minOf(w, h) / 30f
        // The path depends on radius, so it is rebuilt on every size change rather than in onDraw.
        buildArrowPath()
    }

    /**
     * Builds the arrow path pointing right.
     *
     * This path is then rotated to point in other directions.
     */
    private fun buildArrowPath() {
        // Coordinates are relative to the pad center, with the arrow pointing along +x. For radius
        // 90: height 76.5, width 40.5, left 17.55, right 78.75, so the shape spans 61.2 px.
        val arrowHeight = radius * 0.85f
        val arrowWidth = radius * 0.45f
        val left = arrowWidth - (arrowHeight * 0.3f)
        val top = -arrowHeight / 2f
        val right = arrowWidth + (arrowHeight * 0.5f)
        val bottom = arrowHeight / 2f
        val vectorWidth = right - left

        // Slash cut parameters - calculate actual pixel positions
        val xStart = left + vectorWidth * X_START
        // X_START is negative, so the slash begins left of `left`. For radius 90, xStart ≈ 9.6,
        // xMid ≈ 32.85 and xEnd ≈ 72.6.
        val xMid = left + vectorWidth * X_MID  
        val xEnd = left + vectorWidth * (1f - X_END)
        
        // Y positions for slash edges (creates the diagonal cut)
        val yMidTop = top + (bottom - top) * Y_SPACING
        // Y_SPACING trims 20% from the top and the bottom, leaving a band 60% of arrowHeight tall.
        // For radius 90 the edges sit at y = ±22.95.
        val yMidBottom = top + (bottom - top) * (1f - Y_SPACING)

        arrowPath.reset()
        
        // Start at the left point of the slash, at middle height
        arrowPath.moveTo(xStart, (top + bottom) / 2f)
        
        // Slash cut to top edge
        arrowPath.lineTo(xMid, yMidTop)
        
        // Top edge to arrow tip (horizontal)
        arrowPath.lineTo(xEnd, yMidTop)
        
        // Arrow tip - rounded point
        val tipControlOffset = vectorWidth * 0.08f
        // The control point sits 8% of the span past `right`. The curve's furthest point lands
        // near x ≈ 78.1 for radius 90, just short of `right`.
        arrowPath.quadTo(
            right + tipControlOffset, (top + bottom) / 2f,  // Control point at middle height for proper arrow shape
            xEnd, yMidBottom  // End at bottom edge
        )
        
        // Arrow tip back along the bottom edge (horizontal)
        arrowPath.lineTo(xMid, yMidBottom)
        
        // Slash cut back to the start point, complete the shape
        arrowPath.close()
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The dots are drawn before the arrows, so the arrows paint over them where they overlap.
        if (enableDiagonals) {
            drawDiagonalIndicators(canvas)
        }
        
        // Draw four arrows: Right, Down, Left, Up
        drawArrowAtAngle(canvas, 0f, Direction.RIGHT, isDirectionActive(Direction.RIGHT))
        // With y pointing down, Canvas.rotate turns clockwise on screen, so 90 degrees points
        // down. This matches the atan2 angles used for touch.
        drawArrowAtAngle(canvas, 90f, Direction.DOWN, isDirectionActive(Direction.DOWN))
        drawArrowAtAngle(canvas, 180f, Direction.LEFT, isDirectionActive(Direction.LEFT))
        drawArrowAtAngle(canvas, 270f, Direction.UP, isDirectionActive(Direction.UP))
    }

    private fun drawDiagonalIndicators(canvas: Canvas) {
        // A simulated direction other than NONE overrides the touch direction for drawing.
        // isDirectionActive uses the same rule.
        val activeDirection = if (simulatedDirection != Direction.NONE) simulatedDirection else currentDirection
        val distance = radius * 0.75f
        // 0.707 approximates cos 45°, placing each dot on a diagonal at 75% of the radius. For
        // radius 90 that is about 47.7 px along each axis.
        val offset = distance * 0.707f

        val diagonals = listOf(
            Triple(Direction.UP_RIGHT, offset, -offset),
            Triple(Direction.DOWN_RIGHT, offset, offset),
            Triple(Direction.DOWN_LEFT, -offset, offset),
            Triple(Direction.UP_LEFT, -offset, -offset)
        )

        for ((direction, dx, dy) in diagonals) {
            val paint = if (activeDirection == direction) diagonalActivePaint else diagonalNormalPaint
            canvas.drawCircle(center.x + dx, center.y + dy, diagonalIndicatorRadius, paint)
        }
    }

    private fun drawArrowAtAngle(canvas: Canvas, angle: Float, direction: Direction, isActive: Boolean) {
        // save/restore limit the translate and rotate to this one arrow, so the four calls don't
        // compound.
        canvas.save()
        canvas.translate(center.x, center.y)
        canvas.rotate(angle)

        if (isActive) {
            canvas.drawPath(arrowPath, pressedFillPaint)
            canvas.drawPath(arrowPath, pressedStrokePaint)
        } else {
            // Use direction-specific color if set, otherwise fall back to global strokeColor
            val customColor = directionColors[direction]
            if (customColor != null) {
                // The shared paint is recolored only for this draw and then restored, so
                // strokeColor keeps reporting the global color.
                val originalColor = arrowStrokePaint.color
                arrowStrokePaint.color = customColor
                canvas.drawPath(arrowPath, arrowStrokePaint)
                arrowStrokePaint.color = originalColor
            } else {
                canvas.drawPath(arrowPath, arrowStrokePaint)
            }
        }

        canvas.restore()
    }

    /**
     * A diagonal lights both arrows it lies between; for example, UP_RIGHT activates UP and RIGHT.
     * Only the four cardinals are ever asked about here.
     */
    private fun isDirectionActive(direction: Direction): Boolean {
        val activeDirection = if (simulatedDirection != Direction.NONE) simulatedDirection else currentDirection
        return when (direction) {
            Direction.UP -> activeDirection in listOf(Direction.UP, Direction.UP_LEFT, Direction.UP_RIGHT)
            Direction.DOWN -> activeDirection in listOf(Direction.DOWN, Direction.DOWN_LEFT, Direction.DOWN_RIGHT)
            Direction.LEFT -> activeDirection in listOf(Direction.LEFT, Direction.UP_LEFT, Direction.DOWN_LEFT)
            Direction.RIGHT -> activeDirection in listOf(Direction.RIGHT, Direction.UP_RIGHT, Direction.DOWN_RIGHT)
            else -> false
        }
    }

    // -------------------------------------------------------------------------
    // Touch handling
    // -------------------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while disabled lets the event go to other handlers.
        if (!isEnabled) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first finger to go down is followed, and ACTION_DOWN always reports
                // that finger at index 0.
                if (trackedPointerId == -1) {
                    trackedPointerId = event.getPointerId(0)
                    updateDirection(event.x, event.y)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (trackedPointerId != -1) {
                    // findPointerIndex gives -1 when the tracked id is absent from this event, and
                    // that move is skipped.
                    val idx = event.findPointerIndex(trackedPointerId)
                    if (idx != -1) {
                        updateDirection(event.getX(idx), event.getY(idx))
                    }
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Any end of the whole gesture releases, whether or not a direction was active.
                release()
                trackedPointerId = -1
            }

            // Lifting an untracked finger is ignored. After the tracked finger lifts, the
            // remaining fingers are not adopted until a new ACTION_DOWN.
            MotionEvent.ACTION_POINTER_UP -> {
                val upIdx = event.actionIndex
                val upId = event.getPointerId(upIdx)
                if (upId == trackedPointerId) {
                    release()
                    trackedPointerId = -1
                }
            }

            else -> return super.onTouchEvent(event)
        }
        // Consuming the event keeps the rest of the gesture coming to this view.
        return true
    }

    private fun updateDirection(x: Float, y: Float) {
        val dx = x - center.x
        val dy = y - center.y
        // The dead zone scales with radius: radius 90 and deadzone 0.12 give 10.8 px. There is no
        // outer limit, so touches beyond the arrows still pick a direction.
        val distance = hypot(dx, dy)

        // Dead zone check
        if (distance < radius * deadzone) {
            setDirection(Direction.NONE)
            return
        }

        // Calculate angle in degrees (0° = right, 90° = down, ±180° = left, -90° = up)
        val angle = atan2(dy.toDouble(), dx.toDouble()).toFloat()
        val degrees = Math.toDegrees(angle.toDouble()).toFloat()

        val newDirection = if (enableDiagonals) {
            getDirectionWithDiagonals(degrees)
        } else {
            getCardinalDirection(degrees)
        }

        setDirection(newDirection)
    }

    /**
     * The circle is split into eight 45° sectors, each with an inclusive lower bound and an
     * exclusive upper bound, so every boundary belongs to exactly one direction and exactly 180 is
     * LEFT. Every finite angle matches a sector, so NONE is reached only for NaN.
     */
    private fun getDirectionWithDiagonals(degrees: Float): Direction {
        return when {
            // Right: -22.5° to 22.5°
            degrees >= -22.5f && degrees < 22.5f -> Direction.RIGHT
            // Down-Right: 22.5° to 67.5°
            degrees >= 22.5f && degrees < 67.5f -> Direction.DOWN_RIGHT
            // Down: 67.5° to 112.5°
            degrees >= 67.5f && degrees < 112.5f -> Direction.DOWN
            // Down-Left: 112.5° to 157.5°
            degrees >= 112.5f && degrees < 157.5f -> Direction.DOWN_LEFT
            // Left: 157.5° to 180° or -180° to -157.5°
            degrees >= 157.5f || degrees < -157.5f -> Direction.LEFT
            // Up-Left: -157.5° to -112.5°
            degrees >= -157.5f && degrees < -112.5f -> Direction.UP_LEFT
            // Up: -112.5° to -67.5°
            degrees >= -112.5f && degrees < -67.5f -> Direction.UP
            // Up-Right: -67.5° to -22.5°
            degrees >= -67.5f && degrees < -22.5f -> Direction.UP_RIGHT
            else -> Direction.NONE
        }
    }

    private fun getCardinalDirection(degrees: Float): Direction {
        return when {
            // Four 90° sectors follow the same boundary rule: 45 counts as DOWN and -45 as RIGHT.
            degrees >= -45f && degrees < 45f -> Direction.RIGHT
            degrees >= 45f && degrees < 135f -> Direction.DOWN
            degrees >= 135f || degrees < -135f -> Direction.LEFT
            degrees >= -135f && degrees < -45f -> Direction.UP
            else -> Direction.NONE
        }
    }

    private fun setDirection(direction: Direction) {
        // Repeated moves inside one sector do nothing, so the callback and the redraw fire only on
        // a change.
        if (currentDirection == direction) return

        // Haptic: Light click on press (none -> direction)
        if (direction != Direction.NONE && currentDirection == Direction.NONE) {
            // The haptic fires only when going from NONE to a direction. Sliding from one
            // direction to another gives no click.
            CleanPadHaptics.performPress()
        }

        currentDirection = direction
        // The listener hears every change, including NONE when a held finger enters the dead zone.
        onDirectionChanged?.invoke(direction)
        invalidate()
    }

    private fun release() {
        // Unlike setDirection, this gives no haptic, and the callback fires only if a direction
        // was active. simulatedDirection is left as it is.
        if (currentDirection != Direction.NONE) {
            currentDirection = Direction.NONE
            onDirectionChanged?.invoke(Direction.NONE)
            invalidate()
        }
    }

    /**
     * Forcefully releases the direction and clears the tracked pointer.
     */
    fun forceRelease() {
        release()
        // Later moves of the old finger are now ignored, and the next ACTION_DOWN starts tracking
        // anew.
        trackedPointerId = -1
    }

    // -------------------------------------------------------------------------
    // Simulation
    // -------------------------------------------------------------------------

    /**
     * Simulate a direction press (visual only).
     * Does NOT trigger the onDirectionChanged callback.
     */
    fun simulateDirection(direction: Direction) {
        // Passing NONE ends the override, and drawing falls back to the touch direction.
        if (simulatedDirection != direction) {
            simulatedDirection = direction
            invalidate()
        }
    }

    /**
     * Release the simulated direction.
     */
    fun simulateRelease() {
        if (simulatedDirection != Direction.NONE) {
            simulatedDirection = Direction.NONE
            invalidate()
        }
    }
}
