/*
 * Two composables embed a view obtained from a ShortYoutubePlayer inside a black Compose box
 * through AndroidView. Each box first measures itself: onGloballyPositioned stores the pixel
 * height and sets a visible flag. Only then is the player view created, so its width can be
 * computed from that height. The view is centered, and clipToBounds crops whatever overflows the
 * box. The update lambda calls play on the player each time it runs, and the in-game-cover variant
 * adds a tap layer that calls onShow.
 */
package app.norvinia.ps2.norvinia.views

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.lib.ShortYoutubePlayer

/**
 * The box is full width at a 9:16 width-to-height ratio. For example, a width of 540 px gives a
 * height of 960 px and a player width of (960*1.7778).toInt() = 1706 px, so about 583 px is
 * clipped on each side.
 */
@Composable
fun VideoShortBox(mainVideoShort: ShortYoutubePlayer, videoURL:String){


    // Holds the measured height in pixels and stays 0 until the first layout pass.
    var height by remember {mutableStateOf(0)}
    // Gates AndroidView so the factory never sizes the player from a height of 0.
    var visible by remember {mutableStateOf(false)}

    val context = LocalContext.current

    // Runs on every recomposition, before update calls play again. When youTubePlayer is null, the
    // safe calls skip both pause and mute.
    mainVideoShort.youTubePlayer?.pause()
    mainVideoShort.youTubePlayer?.mute()

    Box(modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(9f/16f)
        .clipToBounds()
        .background(Style.Color.black)
        .onGloballyPositioned { coordinates ->

            height = coordinates.size.height
            // Height is stored before visible, so the factory reads a measured value. The factory
            // runs only once, so later size changes do not resize the player.
            visible = true
        }, contentAlignment = Alignment.TopStart){

        if (visible) {

            AndroidView(modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.Center),
                factory = {


                    val youtubePlayer = mainVideoShort.getView(
                        context,
                        videoURL,
                        true
                    )


                    // 16:9 player width for the measured box height
                    youtubePlayer.layoutParams = FrameLayout.LayoutParams(
                        (height*1.7777777778f).toInt(),
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ).apply {

                        gravity = Gravity.CENTER
                    }

                    youtubePlayer
                }, update = {

                     if (mainVideoShort.youTubePlayer != null)
                         mainVideoShort.youTubePlayer!!.play()

                }
            )
        }
    }
}

/**
 * Unlike VideoShortBox, this box fills its parent and neither pauses nor mutes the player. The
 * player width is twice the measured height, so a height of 400 px gives 800 px.
 */
@Composable
fun VideoShortBoxInGameCover(contentVideoShort: ShortYoutubePlayer, videoURL:String, onShow:()->Unit){

    var height by remember {mutableStateOf(0)}
    var visible by remember {mutableStateOf(false)}

    val context = LocalContext.current

    Box(modifier = Modifier
        .fillMaxSize()
        .clipToBounds()
        .background(Style.Color.black)
        .onGloballyPositioned { coordinates ->

            height = coordinates.size.height
            visible = true
        }, contentAlignment = Alignment.TopStart){

        // The overlay is declared after the AndroidView, so it draws above the player.
        // height(190.dp) fixes its height before fillMaxSize, so it covers only the top 190dp at
        // full width.
        if (visible) {

            // The factory blocks focus on the player and its descendants, so they cannot take
            // focus.
            AndroidView(modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.Center),
                factory = {


                    val youtubePlayer = contentVideoShort.getView(
                        context,
                        videoURL,
                        false
                    )

                    youtubePlayer.setFocusable(false)
                    youtubePlayer.setFocusableInTouchMode(false)
                    youtubePlayer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)

                    youtubePlayer.layoutParams = FrameLayout.LayoutParams(
                        height*2,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ).apply {

                        gravity = Gravity.CENTER
                    }

                    youtubePlayer
                }, update = {

                    if (contentVideoShort.youTubePlayer != null)
                        contentVideoShort.youTubePlayer!!.play()

                }
            )


            // Transparent overlay that catches taps over the player
            Box(modifier = Modifier
                .height(190.dp)
                .fillMaxSize()
                .clickable(onClick = { onShow() }), contentAlignment = Alignment.TopStart){

            }
        }
    }
}
