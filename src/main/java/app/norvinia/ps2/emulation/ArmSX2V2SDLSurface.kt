package app.norvinia.ps2.emulation

import android.content.Context
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The game's render view, added to `R.id.fl_board`. Like SDL's own surface view it fills its
 * parent and publishes the current [Surface] and its size (or null once destroyed) for the core's
 * video output, which renders into it from the VM thread.
 */
class ArmSX2V2SDLSurface(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surface = holder.surface
        surfaceWidth = width
        surfaceHeight = height
        Log.i(TAG, "surface ${width}x$height format=$format")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
        surfaceWidth = 0
        surfaceHeight = 0
    }

    companion object {
        private const val TAG = "ArmSX2V2Surface"

        /** The surface the core draws into; null while there is none. */
        @Volatile
        var surface: Surface? = null
            private set

        @Volatile
        var surfaceWidth = 0
            private set

        @Volatile
        var surfaceHeight = 0
            private set
    }
}
