/*
 * Renders a home tab as a single lazy list: fixed sections drawn by a HomeTabNative instance come
 * first, then a grid of games built row by row from the view model's game list, with loading
 * indicators, a "more" button and an error view layered on top. Show takes its data from a
 * GamesViewModel owned by the nearest ViewModelStoreOwner. It sizes cells from the screen width,
 * the column setting and the side navigation insets, and passes those sizes to GameRow. Three
 * effects drive loading: one starts the first fetches, one asks for more games near the end of the
 * list, and one hides the "more" button; the last two share lastItemIndex and
 * model.moreIconVisible.
 */
package app.norvinia.ps2.norvinia.tabs

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController
import app.norvinia.ps2.norvinia.views.ErrorLoadGames
import app.norvinia.ps2.norvinia.views.GameItem3
import androidx.compose.foundation.gestures.animateScrollBy
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

class HomeTabNativeNew {

    /**
     * Supplies every section item above the game grid and the effect used by the error view; one
     * instance lives as long as this object, so all calls to Show share it.
     */
    private val sections = HomeTabNative()

    /**
     * Composition order matters here: the list, the overlays and the three LaunchedEffects are all
     * set up inside one call, and the effects read state that the list and overlays also read.
     */
    @Composable
    fun Show(controller: HomeTabNativeController, openGame: (GameManager) -> Unit) {
        // Gestión del ViewModel
        val model: GamesViewModel = viewModel(checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" })
        val context = LocalContext.current
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        // Index in the list that the user must scroll back past before the "more" button hides;
        // the infinite-scroll effect writes it, the last effect reads it, and 0 keeps the button
        // from being hidden before any request.
        val lastItemIndex = remember { mutableIntStateOf(0) }
        val gamesVisible = rememberSaveable { mutableStateOf(true) }
        // derivedStateOf makes readers recompose only when emptiness flips, not on every change to
        // the lists.
        val hasPopularItems = remember { derivedStateOf { model.popularGames.isNotEmpty() } }
        val hasRecommendedItems = remember { derivedStateOf { model.recommendedGames.isNotEmpty() } }
        // One saveable holder shared by the popular and recommended sections, remembered across
        // recompositions of Show.
        val stateHolder = rememberSaveableStateHolder()
        val popularGames = stringResource(R.string.popular)
        val recommendedGames = stringResource(R.string.recommendeds)
        val allGames = stringResource(R.string.recently_added)
        val gameColumns = AppSettings.Mutable.columnSize
        val spacing = 2.dp
        val extraHeight = 36.dp
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        val screenWidthDp = configuration.screenWidthDp
        val windowInsets = WindowInsets.navigationBars
        // Only the left and right insets are summed, so the width shrinks when the navigation bar
        // sits at a side, as in landscape; with a bottom bar both insets are usually 0.
        val navigationBarHeightDp = with(density) {
            val leftInset = windowInsets.getLeft(this, LayoutDirection.Ltr)
            val rightInset = windowInsets.getRight(this, LayoutDirection.Ltr)
            (leftInset + rightInset).toDp()
        }
        // Recomputed only when width, columns or the inset change. Example: 400 dp wide, no side
        // inset, 3 columns, 2 dp spacing gives (400 - 6) / 3 ≈ 131.3 dp per item, an image of
        // about 182.7 dp and a row of about 218.7 dp.
        val (totalItemWidth, imageHeight, totalRowHeight) = remember(screenWidthDp, gameColumns, navigationBarHeightDp) {
            val adjustedScreenWidthPx = (screenWidthDp.dp - navigationBarHeightDp) // Quitamos la barra de navegación
            val itemWidth = (adjustedScreenWidthPx - spacing * gameColumns) / gameColumns
            val calculatedImageHeight = itemWidth * 1.3913044f
            val rowHeight = calculatedImageHeight + extraHeight
            Triple(itemWidth, calculatedImageHeight, rowHeight)
        }
        // Called on every composition of Show, before gamesView is checked below.
        controller.loadView(context)
        Box(modifier = Modifier.fillMaxSize()) {
            // Until the controller holds a gamesView, no list is composed, but the overlays and
            // effects below still run.
            if (controller.gamesView != null) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // Stable string keys let these section items keep their scroll identity while
                    // the game rows after them grow.
                    item(key = "notifications") { with(sections) { notificationsItem() } }
                    item(key = "lastGamesPlayed") { with(sections) { lastGamesPlayedItem(openGame) } }
                    item(key = "popularGames") { with(sections) { popularGamesItem(hasPopularItems, stateHolder, model, popularGames) } }
                    item(key = "recommendedGames") { with(sections) { recommendedGamesItem(hasRecommendedItems, stateHolder, model, recommendedGames) } }

                    // Título "Recently added"
                    if (gamesVisible.value && model.gamesLoaded) {
                        item(key = "recentlyAddedTitle") { with(sections) { recentlyAddedTitleItem(allGames) } }
                    }

                    if (gamesVisible.value) {
                        val gameListSize = model.games.size
                        // Rounds up so a partial last row still shows, and a column count of 0
                        // gives no rows instead of dividing by zero. Example: 10 games in 3
                        // columns gives (10 + 2) / 3 = 4 rows.
                        val gameRowCount = if (gameColumns > 0) (gameListSize + gameColumns - 1) / gameColumns else 0

                        // Each row gets a key from its index, so rows appended at the end add new
                        // keys without changing those already laid out.
                        items(
                            count = gameRowCount,
                            key = { "gameRow_$it" },
                            contentType = { "gameRow" }
                        ) { rowIndex ->
                            GameRow(model, rowIndex, gameColumns, spacing, totalItemWidth, imageHeight, totalRowHeight, extraHeight)
                        }
                    }

                    // Espacio inferior
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(48.dp))
                    }
                }
            }
            // Overlay box drawn after the list, so its indicators sit above the games.
            Box(modifier = Modifier.fillMaxSize()) {
                if (model.state.loading.value) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .align(Alignment.Center)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.width(64.dp),
                            color = Style.Color.primary,
                            strokeWidth = 5.dp
                        )
                    }
                }
                if (model.state.loadingMore.value) {
                    Box(
                        modifier = Modifier
                            .padding(
                                horizontal = 0.dp,
                                vertical = 20.dp
                            )
                            .width(38.dp)
                            .height(38.dp)
                            .clip(RoundedCornerShape(19.dp))
                            .background(Style.Color.primary)
                            .align(Alignment.BottomCenter)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .align(Alignment.Center)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.width(26.dp),
                                color = Style.Color.background,
                                strokeWidth = 4.dp
                            )
                        }
                    }
                }
                // Tapping the button hides it and scrolls by the current viewport height in
                // pixels.
                if (model.moreIconVisible.value)
                    Box(
                        modifier = Modifier
                            .padding(
                                horizontal = 0.dp,
                                vertical = 20.dp
                            )
                            .width(38.dp)
                            .height(38.dp)
                            .clip(RoundedCornerShape(19.dp))
                            .background(Style.Color.primary)
                            .align(Alignment.BottomCenter)
                            .clickable {
                                // Scrolls one screen down, to the games just loaded.
                                model.moreIconVisible.value = false
                                scope.launch { listState.animateScrollBy(listState.layoutInfo.viewportSize.height.toFloat()) }
                            }
                    ) {
                        Image(
                            painter = painterResource(R.drawable.double_down_icon),
                            contentDescription = null,
                            modifier = Modifier
                                .size(32.dp)
                                .align(Alignment.Center),
                            colorFilter = ColorFilter.tint(Style.Color.darkTextColor)
                        )
                    }
                // The error view appears only while nextPage is 1. Its effect asks the page again
                // once the connection comes back.
                if (model.state.error.value && model.nextPage == 1) {
                    ErrorLoadGames(
                        onReload = {
                            model.loadGames()
                        }
                    )
                    // Keyed on Unit, the effect starts when this error branch enters composition
                    // and is cancelled when the error clears or nextPage moves past 1.
                    LaunchedEffect(Unit, block = sections.firstPageLoadEffect(model))
                }
            }
        }

        // Runs once each time Show enters composition; extra lists are requested only when both
        // are still empty.
        LaunchedEffect(Unit) {
            if (model.popularGames.isEmpty() && model.recommendedGames.isEmpty())
                model.loadExtraList()
            // Carga inicial rapida
            if (model.nextPage == 1 && !model.state.error.value) {
                var queued = false
                // The loop only starts if a load is already running. It calls loadMoreGames, waits
                // 500 ms, and, while nextPage is still 1, clears queued so the next pass calls
                // again; it stops once both flags are false or nextPage changes.
                while ((model.state.loadingMore.value || model.state.loading.value) && !queued) {
                    if (!queued) {
                        queued = true
                        model.loadMoreGames()
                    }
                    // Reseteo de estados de ultima solicitud
                    delay(500)
                    if (model.nextPage == 1) {
                        queued = false
                    }
                }
            }
        }
        // Scroll infinito
        LaunchedEffect(listState) {
            // Local to the effect, so the one-second throttle resets whenever listState changes
            // and the effect restarts.
            var lastRequestTime = 0L
            // Layout changes are debounced for 100 ms and repeats are dropped, so a fling produces
            // few checks.
            snapshotFlow { listState.layoutInfo }
                .debounce(100)
                .distinctUntilChanged()
                .collect { layoutInfo ->
                    val totalItems = layoutInfo.totalItemsCount
                    if (totalItems > 0 && layoutInfo.visibleItemsInfo.isNotEmpty()) {
                        val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                        // Needs more than 50 items in the list and a last visible index at 80 % of
                        // the total or beyond. Example: 60 items needs index 48 or higher.
                        val shouldLoadMore =
                            totalItems > 50 && lastVisibleItem >= (totalItems * 0.8).toInt()

                        // A request is only made while the "more" button is showing.
                        if (shouldLoadMore && model.moreIconVisible.value) {
                            val now = SystemClock.uptimeMillis()
                            // Evita spamear la carga si el usuario se queda en el borde
                            if (now - lastRequestTime > 1000) {
                                lastRequestTime = now
                                model.loadGames()
                                // Points just past the games, counting two items before them and,
                                // while the loading indicator is active, one more.
                                lastItemIndex.intValue = model.games.size + 2 + (if (model.state.loadingMore.value) 1 else 0)
                            }
                        }
                    }
                }
        }
        // Mostrar mas juegos si el adaptador esta visible - no repetidor
        LaunchedEffect(listState) {
            snapshotFlow {
                listState.firstVisibleItemIndex >= lastItemIndex.intValue
            }
                .debounce(250)
                .distinctUntilChanged()
                .collect { previous ->
                    if (!previous) {
                        model.moreIconVisible.value = false
                    }
                }
        }
    }

    @Composable
    private fun GameRow(
        model: GamesViewModel,
        rowIndex: Int,
        gameColumns: Int,
        spacing: Dp,
        totalItemWidth: Dp,
        imageHeight: Dp,
        totalRowHeight: Dp,
        extraHeight: Dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // Always composes exactly gameColumns cells, filling positions past the end of the
            // list with empty boxes of full row size so the last row keeps its column widths.
            for (colIndex in 0 until gameColumns) {
                val gameIndex = rowIndex * gameColumns + colIndex
                if (gameIndex < model.games.size) {
                    val game = model.games[gameIndex]
                    // Keying by game id lets a game keep its composed state when it moves to
                    // another position in the row.
                    key(game.id) {
                        GameItem3(
                            game = game,
                            padding = spacing,
                            width = totalItemWidth,
                            height = imageHeight,
                            infoHeight = extraHeight
                        )
                    }
                } else {
                    // Espacio vacío si es el último ítem y no hay suficientes juegos
                    Box(
                        modifier = Modifier
                            .width(totalItemWidth)
                            .height(totalRowHeight)
                    )
                }
            }
        }
    }
}
