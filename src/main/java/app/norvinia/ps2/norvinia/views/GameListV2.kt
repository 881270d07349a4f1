/*
 * Shows games in a lazy grid with a fixed number of columns, with three overlays on top: a
 * centered loading spinner, a bottom loading spinner and a down-arrow button. A GameListController
 * carries the overlay flags and the saved scroll-end data, and GameListV2 fills those flags with
 * remembered Compose state. Each time the grid is laid out, the code hides the center spinner once
 * there are items, calls onScrollEnd when the last item's bottom fits in the viewport, and may
 * hide the down button after the list moves up. GameListItem draws each cell and writes a game's
 * JSON once before drawing it.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Game
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * If no controller is passed, a new GameListController is built whenever the function runs, so the
 * caller cannot read its flags.
 */
@Composable
fun GameListV2(
    games: SnapshotStateList<Game>,
    columnsCount: Int,
    gameListController: GameListController = GameListController(),
    onScrollEnd: () -> Unit,

    ) {

    // The remembered state takes the controller's value only on the first composition. Later
    // compositions get back the same state object, so values written elsewhere last through
    // recomposition.
    gameListController.centerLoadingVisible =
        remember { mutableStateOf(gameListController.centerLoadingVisible.value) }
    gameListController.bottomLoadingVisible =
        remember { mutableStateOf(gameListController.bottomLoadingVisible.value) }

    // Unlike the spinners, the down button always starts hidden in a new composition, whatever the
    // controller held before.
    gameListController.downVisible = remember { mutableStateOf(false) }

    // A new mapper is built on every recomposition. It serializes fields of any visibility and
    // does not fail on classes with no serializable properties.
    val objectMapper = jacksonObjectMapper()
    objectMapper.setVisibility(
        PropertyAccessor.FIELD,
        JsonAutoDetect.Visibility.ANY
    )
    objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)

    val context = LocalContext.current
    val padding = 3.dp
    val gridState = rememberLazyGridState()
    Box(modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight()) {
        LazyVerticalGrid(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(padding)
                .onGloballyPositioned {
                    // This code runs only after the grid has items. The center spinner stays up
                    // until the first layout that has content.
                    if (gridState.layoutInfo.totalItemsCount > 0) {
                        gameListController.centerLoadingVisible.value = false

                        val lastItem = gridState.layoutInfo.visibleItemsInfo.last()
                        // Example: a start offset of 0 and an end offset of 1200 give 1200. A last
                        // item at offset 1000 with height 150 gives scroll 1150, which is at most
                        // 1200, so it fits.
                        val maxScroll =
                            gridState.layoutInfo.viewportEndOffset + gridState.layoutInfo.viewportStartOffset
                        val scroll = lastItem.offset.y + lastItem.size.height


                        // The last item is fully inside the viewport: report the end of the list
                        if (lastItem.index + 1 == gridState.layoutInfo.totalItemsCount && scroll <= maxScroll) {
                            // These values are saved so the down-button check can compare later
                            // layouts with this end. onScrollEnd fires on every layout pass while
                            // this condition holds.
                            gameListController.lastScrollEndPosition = scroll
                            gameListController.lastVisibleItemCount = lastItem.index + 1
                            onScrollEnd()

                        }

                        // With a saved end of 1200 and the last item's bottom edge now at 1100,
                        // scrollUp is 100.
                        val scrollUp = gameListController.lastScrollEndPosition - scroll

                        // The button is hidden only when three things are true: it is showing, the
                        // last visible index has reached the count saved at the last end, and the
                        // list has moved up more than 5 px from the saved end.
                        if (gameListController.downVisible.value &&
                            lastItem.index >= gameListController.lastVisibleItemCount
                            && scrollUp > 5
                        ) {
                            gameListController.downVisible.value = false
                        }
                    }
                },
            columns = GridCells.Fixed(columnsCount),

            state = gridState
        ) {
            // Each key is the index itself, so a key follows the position and not the game held
            // there.
            items(count = games.size, key = { it }) { index ->
                GameListItem(games, index, padding, objectMapper)

            }
        }

        // The spinner sits in a 38 dp circle, because a corner radius of half the side gives a
        // full circle.
        if (gameListController.centerLoadingVisible.value) {
            Box(
                modifier = Modifier
                    .width(38.dp)
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Style.Color.background)
                    .align(Alignment.Center),
            ) {

                LoadingAnimation()
            }

        }
        // This spinner and the down button both sit at the bottom center with the same size and
        // padding, so if both are visible they overlap.
        if (gameListController.bottomLoadingVisible.value) {
            Box(
                modifier = Modifier
                    .padding(0.dp, 20.dp)
                    .width(38.dp)
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Style.Color.background)
                    .align(Alignment.BottomCenter),
            ) {

                LoadingAnimation()
            }

        }

        if (gameListController.downVisible.value) {
            Box(
                modifier = Modifier
                    .padding(0.dp, 20.dp)
                    .width(38.dp)
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Style.Color.primary)
                    .align(Alignment.BottomCenter)
                    .clickable {
                    },
            ) {

                Image(
                    painterResource(id = R.drawable.double_down_icon),
                    colorFilter = ColorFilter.tint(Style.Color.darkTextColor),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).align(Alignment.Center)

                )
            }

        }
    }
}

/** One cell of the grid: the card of the game at [index], its "gameJson" written with the grid's [mapper]. */
@Composable
fun GameListItem(games: SnapshotStateList<Game>, index: Int, padding: Dp, mapper: ObjectMapper) {
    // If the index is out of range, for example because the list shrank after the grid read its
    // size, nothing is drawn.
    val game = games.getOrNull(index) ?: return
    // Ad entries are never serialized. Other games are serialized only while gameJson is empty,
    // and the result is stored on the game, so later compositions skip the mapper.
    if (!game.isAds && game.gameJson == "") game.gameJson = mapper.writeValueAsString(game)
    GameItem(game, padding)
}
