// Stand-in for Android-SpinKit's DoubleBounce style (com.github.ybq:Android-SpinKit), which no
// registry here serves: two overlapping circles that grow and shrink in turn.
package com.github.ybq.android.spinkit.style

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.sin

/**
 * Animates itself with a runnable that invalidates and reschedules every 16 ms while running, so
 * each circle's scale is computed as (sin(2πt)+1)/2 at draw time; SpinKit's DoubleBounce drives
 * its circles with property animators instead.
 */
class DoubleBounce : Drawable(), Animatable {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var color = 0xFFFFFFFF.toInt()
    private var alpha = 255
    private var running = false
    private var startedAt = 0L

    private val frame = object : Runnable {
        override fun run() {
            invalidateSelf()
            if (running) scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS)
        }
    }

    fun setColor(color: Int) {
        this.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val radius = minOf(b.width(), b.height()) / 2f
        val t = if (running) ((SystemClock.uptimeMillis() - startedAt) % PERIOD_MS) / PERIOD_MS.toFloat() else 0f
        // the second circle runs half a period behind the first.
        for (i in 0..1) {
            val phase = t + i * 0.5f
            val scale = ((sin(2 * PI * phase) + 1) / 2).toFloat()
            paint.color = color
            paint.alpha = (Color.alpha(color) * alpha / 255 * 0.6f).toInt()
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * scale, paint)
        }
    }

    override fun start() {
        if (running) return
        running = true
        startedAt = SystemClock.uptimeMillis()
        scheduleSelf(frame, SystemClock.uptimeMillis() + FRAME_MS)
    }

    override fun stop() {
        running = false
        unscheduleSelf(frame)
    }

    override fun isRunning() = running

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private companion object {
        const val PERIOD_MS = 2000L
        const val FRAME_MS = 16L
    }
}
