// Stand-in for the embedded video player of game videos (a YouTube player view), which needs the
// video site's web player. No video is streamed: the view shows the video's id and its play state
// (playing, paused, muted); a tap toggles play/pause. The calls the app makes (play, pause, mute)
// only change that state.
package app.norvinia.ps2.norvinia.lib

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class ShortYoutubePlayer {

    /** The player of the view made by [getView]; null until then. */
    var youTubePlayer: Player? = null
        private set

    class Player(private val label: TextView, private val videoId: String, autoPlay: Boolean) {
        var isPlaying = autoPlay
            private set
        var isMuted = false
            private set

        init { show() }

        fun play() { isPlaying = true; show() }
        fun pause() { isPlaying = false; show() }
        fun mute() { isMuted = true; show() }

        private fun show() {
            label.text = (if (isPlaying) "\u25B6 " else "\u275A\u275A ") + videoId + if (isMuted) " (muted)" else ""
        }
    }

    /** A view for the video at [url]; with [autoPlay] it starts in the playing state. */
    fun getView(context: Context, url: String, autoPlay: Boolean): ViewGroup {
        val label = TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        val player = Player(label, videoId(url), autoPlay)
        youTubePlayer = player
        return FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setOnClickListener { if (player.isPlaying) player.pause() else player.play() }
        }
    }

    companion object {
        /** "https://host/shorts/ID", "https://host/watch?v=ID" or a bare id → ID. */
        fun videoId(url: String): String {
            val uri = Uri.parse(url)
            return runCatching { uri.getQueryParameter("v") }.getOrNull() ?: uri.lastPathSegment ?: url
        }
    }
}
