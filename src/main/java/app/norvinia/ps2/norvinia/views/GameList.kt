/*
 * Draws a scrolling grid of game cards from a snapshot list and overlays two loading indicators
 * and a scroll-down button on it. The three overlay flags live in state remembered here and are
 * written back into the controller, so whoever holds the controller can show or hide the overlays
 * and trigger recomposition. On each layout pass of the scrolled content, reaching the bottom
 * calls onScrollEnd and records that offset. That offset lets the down button hide once the user
 * scrolls past it. Tapping a card serializes the game to JSON, caches it on the game and starts
 * GameActivity with it; tapping the down button runs scrollToBottom with the measured viewport
 * height.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.GameActivity
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.models.Game

import coil.compose.rememberAsyncImagePainter

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import kotlinx.coroutines.launch

/**
 * The default controller is a new instance at each call that omits the argument, so only a
 * controller the caller keeps can drive the overlays from outside; columns sets both the row size
 * of the grid and the logo height request.
 */
@Composable
fun GameList(
    games: SnapshotStateList<Game>,
    columns: Int,
    controller: GameListController = GameListController(),
    onScrollEnd: () -> Unit
) {
    // Each flag is seeded from the controller's current value on first composition only, then the
    // controller's field is replaced with the remembered state, so later writes through the
    // controller land in the state this composable reads and recompose it.
    val centerLoadingVisible = remember {mutableStateOf(controller.centerLoadingVisible.value)}
    controller.centerLoadingVisible = centerLoadingVisible
    val bottomLoadingVisible = remember {mutableStateOf(controller.bottomLoadingVisible.value)}
    controller.bottomLoadingVisible = bottomLoadingVisible
    val downVisible = remember {mutableStateOf(controller.downVisible.value)}
    controller.downVisible = downVisible

    // The mapper is rebuilt on every recomposition; field visibility ANY lets private fields be
    // serialized without getters, and with FAIL_ON_EMPTY_BEANS off an object with no visible
    // properties becomes {} instead of throwing.
    val mapper = jacksonObjectMapper()
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)

    val context = LocalContext.current

    Utils.getLogoHeight(context, 3.dp, columns)
    val coroutineScope = rememberCoroutineScope()
    // Height of the scrolling column, updated on every layout pass
    var viewportHeight by remember { mutableStateOf(0) }
    // Splits the flat list into rows, for example 7 games with 3 columns gives rows of 3, 3 and 1;
    // chunked throws IllegalArgumentException if columns is zero or negative.
    val matrix = games.chunked(columns)
    // Remembered so the scroll offset survives recomposition when games are appended.
    var scrollState = rememberScrollState()

    Box(
        modifier = Modifier.fillMaxWidth().fillMaxHeight()
    ) {
        // The first onGloballyPositioned sits before verticalScroll and so measures the visible
        // viewport, while the second sits after it on the scrolled content, whose position changes
        // as the user scrolls, so its callback runs on scrolling as well as on relayout.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(3.dp).onGloballyPositioned { viewportHeight = it.size.height }
                .verticalScroll(scrollState).onGloballyPositioned { coordinates ->
                    // Near the end of the list: ask for more items
                    if (scrollState.value >= scrollState.maxValue - 3) {
                        // A 3 pixel margin counts as the end: with maxValue 1200 the call fires at
                        // any offset from 1197 up. When the content is shorter than the viewport,
                        // maxValue is 0 and 0 >= -3 holds, so onScrollEnd is called on every pass
                        // until enough items fill the screen. The offset is stored before the
                        // callback so the down button check below compares against it.
                        controller.lastScrollEndPosition = scrollState.value
                        onScrollEnd()
                    }
                    if (controller.downVisible.value) {
                        // The button hides only after scrolling at least 5 pixels beyond the last
                        // recorded end, for example from 1197 to 1202 once new items have raised
                        // maxValue; at the end itself the offset was just recorded, so value is
                        // never 5 above it there.
                        if (scrollState.value >= controller.lastScrollEndPosition + 5) {
                            controller.downVisible.value = false
                        }
                    }
                    // Keeps the latest offset on the controller, which is passed to scrollToBottom
                    // along with the scroll state.
                    controller.scrollPosition = scrollState.value
                }
        ) {
            // Rows are rebuilt from matrix on each recomposition, so items added to the snapshot
            // list appear without extra bookkeeping.
            for (row in matrix) {
                Row() {
                    // Loops over the column count rather than the row's items so a short last row
                    // still produces one weighted slot per column and its cards keep the same
                    // width as full rows.
                    for (cell in 0 until columns) {
                        val game = row.getOrNull(cell)
                        if (game != null) {
                            Box(
                                modifier = Modifier
                                    .padding(3.dp)
                                    .weight(1f)
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(Style.Color.background2)
                                    .clickable {
                                        // Serialization runs only while gameJson is empty and the
                                        // result is stored on the game, so later taps on the same
                                        // card reuse the cached string instead of writing it
                                        // again.
                                        if (game.gameJson == "") {
                                            game.gameJson = mapper.writeValueAsString(game)
                                        }
                                        val intent = Intent(context, GameActivity::class.java)
                                        // The game reaches GameActivity only as this JSON string
                                        // under the gameJson key, not as an object.
                                        intent.putExtra("gameJson", game.gameJson)
                                        context.startActivity(intent)
                                    }
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // aspectRatio is width over height, so a card 110dp wide gets
                                    // a cover area 160dp tall; the logo is fitted inside without
                                    // cropping.
                                    Box(
                                        modifier = Modifier
                                            .aspectRatio(0.6875f)
                                            .fillMaxWidth()
                                    ) {
                                        Image(
                                            painter = rememberAsyncImagePainter(game.logo),
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Fit
                                        )
                                        // Drawn after the image in the same Box, this strip sits
                                        // over the top edge of the cover; at 110dp wide its height
                                        // is about 29.7dp.
                                        Box(
                                            modifier = Modifier
                                                .aspectRatio(3.7052631f)
                                                .fillMaxWidth()
                                                .background(Style.Color.background2)
                                        ) {
                                            Row(
                                                modifier = Modifier.fillMaxWidth().padding(4.dp)
                                            ) {
                                                // The views badge takes 30 percent of the strip
                                                // width; the rating badge below takes what remains
                                                // after the 4dp spacer through weight.
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth(0.3f)
                                                        .clip(RoundedCornerShape(5.dp))
                                                        .background(Style.Color.background)
                                                ) {
                                                    Column(
                                                        modifier = Modifier
                                                    ) {
                                                        Box(
                                                            modifier = Modifier.fillMaxWidth()
                                                        ) {
                                                            Image(
                                                                painter = painterResource(R.drawable.eye_icon),
                                                                contentDescription = context.getString(R.string.icon),
                                                                alignment = Alignment.Center,
                                                                colorFilter = ColorFilter.tint(Style.Color.textColor),
                                                                modifier = Modifier
                                                                    .align(Alignment.Center)
                                                                    .size(12.dp).padding(top = 3.dp)
                                                            )
                                                        }
                                                        Box(
                                                            modifier = Modifier.fillMaxWidth()
                                                                .fillMaxHeight()
                                                        ) {
                                                            // Shows the raw count from game.views on one line at
                                                            // 8sp, so a long number may be clipped rather than
                                                            // wrapped.
                                                            Text(
                                                                modifier = Modifier.padding(bottom = 3.dp)
                                                                    .align(Alignment.Center),
                                                                text = game.views.toString(),
                                                                color = Style.Color.textColor,
                                                                fontSize = 8.sp,
                                                                textAlign = TextAlign.Center,
                                                                maxLines = 1,
                                                            )
                                                        }
                                                    }
                                                }
                                                Box(
                                                    modifier = Modifier.size(4.dp)
                                                )
                                                Box(
                                                    modifier = Modifier
                                                        .weight(1f)
                                                        .clip(RoundedCornerShape(5.dp))
                                                        .background(Style.Color.background)
                                                ) {
                                                    Column(
                                                        modifier = Modifier
                                                    ) {
                                                        Box(
                                                            modifier = Modifier.fillMaxWidth()
                                                        ) {
                                                            // The rating bar is given the game's rating and a
                                                            // fixed star size; the text under it repeats the
                                                            // value as a number.
                                                            RatingBar(
                                                                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                                                                initialValue = game.rating.toDouble(),
                                                                starSize = 10.dp
                                                            )
                                                        }
                                                        Box(
                                                            modifier = Modifier.fillMaxWidth()
                                                                .fillMaxHeight()
                                                        ) {
                                                            // An exact zero rating shows the no_reviews string
                                                            // instead of a number, so 0.0 reads as the message
                                                            // while 4.5 is printed as 4.5.
                                                            if (game.rating == 0.toDouble()) {
                                                                Text(
                                                                    modifier = Modifier
                                                                        .padding(bottom = 3.dp)
                                                                        .align(Alignment.Center),
                                                                    text = context.getString(R.string.no_reviews),
                                                                    color = Style.Color.textColor,
                                                                    fontSize = 8.sp,
                                                                    textAlign = TextAlign.Center,
                                                                    maxLines = 1,
                                                                )
                                                            } else {
                                                                Text(
                                                                    modifier = Modifier
                                                                        .padding(bottom = 3.dp)
                                                                        .align(Alignment.Center),
                                                                    text = game.rating.toString(),
                                                                    color = Style.Color.textColor,
                                                                    fontSize = 8.sp,
                                                                    textAlign = TextAlign.Center,
                                                                    maxLines = 1,
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A fixed 36dp title area with at most two lines keeps every
                                    // card in a row the same height whatever the title length.
                                    Box(
                                        modifier = Modifier.fillMaxWidth().height(36.dp)
                                    ) {
                                        Text(
                                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                                                .align(Alignment.Center),
                                            text = game.title,
                                            color = Style.Color.textColor,
                                            fontSize = 12.sp,
                                            textAlign = TextAlign.Center,
                                            maxLines = 2,
                                        )
                                    }
                                }
                            }
                        } else {
                            // An empty weighted Box fills the slot of a missing game so the
                            // remaining cards in a short row do not stretch.
                            Box(
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
        }
        // Declared after the Column inside the same Box, so the spinner is drawn above the grid at
        // its center while the flag is true.
        if (controller.centerLoadingVisible.value) {
            Box(
                modifier = Modifier.width(38.dp).height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Style.Color.background)
                    .align(Alignment.Center)
            ) {
                LoadingAnimation()
            }
        }
        // This spinner and the down button use the same size, padding and BottomCenter alignment,
        // so if both flags are true the button, declared later, covers the spinner.
        if (controller.bottomLoadingVisible.value) {
            Box(
                modifier = Modifier
                    .padding(vertical = 20.dp, horizontal = 0.dp)
                    .width(38.dp).height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Style.Color.background)
                    .align(Alignment.BottomCenter)
            ) {
                LoadingAnimation()
            }
        }
        if (controller.downVisible.value) {
            Box(
                modifier = Modifier
                    .padding(vertical = 20.dp, horizontal = 0.dp)
                    .width(38.dp).height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Style.Color.primary)
                    .align(Alignment.BottomCenter)
                    .clickable {
                        // Runs in the scope from rememberCoroutineScope, which is cancelled when
                        // GameList leaves composition, so a scroll in progress stops with it.
                        coroutineScope.launch {
                            scrollToBottom(controller, viewportHeight, scrollState)
                        }
                    }
            ) {
                // The icon is tinted with darkTextColor to contrast with the primary colored
                // circle, and the tap is handled on the enclosing Box, not on the image.
                Image(
                    painter = painterResource(R.drawable.double_down_icon),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(Style.Color.darkTextColor),
                    modifier = Modifier.size(32.dp).align(Alignment.Center)
                )
            }
        }
    }
}
