// Stand-in for Android-SpinKit's SpinKitView (com.github.ybq:Android-SpinKit), which no registry
// here serves. Only what views/LoadingAnimation.kt uses: a ProgressBar whose indeterminate
// drawable takes the colour given with setColor.
package com.github.ybq.android.spinkit

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ProgressBar
import com.github.ybq.android.spinkit.style.DoubleBounce

class SpinKitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ProgressBar(context, attrs) {

    private var color: Int = 0xFFFFFFFF.toInt()

    init {
        isIndeterminate = true
        setIndeterminateDrawable(DoubleBounce())
    }

    /** Colour of the animation; applies to the current and any later drawable. */
    fun setColor(color: Int) {
        this.color = color
        (indeterminateDrawable as? DoubleBounce)?.setColor(color)
    }

    override fun setIndeterminateDrawable(d: Drawable?) {
        // ProgressBar's own constructor calls this too, with its default drawable.
        if (d is DoubleBounce) d.setColor(color)
        super.setIndeterminateDrawable(d)
    }
}
