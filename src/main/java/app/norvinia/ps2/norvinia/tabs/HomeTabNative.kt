/*
 * Builds the Home tab as one vertical lazy list with these sections in order: a
 * notification-permission banner, a row of recently played games, the popular and recommended
 * rows, and the recently added games. Over the list sit overlays for the first load, for loading
 * more, a scroll-down arrow and a retry panel for a failed first page. Show reads games and
 * loading flags from GamesViewModel, and the played games straight from GameInstallManager. After
 * the UI, Show launches three effects built by the functions below: the first load, then two
 * collectors that share the list state and a page counter for paging.
 * LastGamesNestedScrollConnection keeps the played-games row's leftover horizontal drag from
 * reaching the tab's ancestors.
 */
package app.norvinia.ps2.norvinia.tabs

import android.util.Log
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.viewinterop.AndroidView
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.NetworkMonitor
import app.norvinia.ps2.norvinia.views.ContentTitles
import app.norvinia.ps2.norvinia.views.GameItem3
import coil.compose.rememberAsyncImagePainter
import java.io.File
import androidx.compose.foundation.gestures.animateScrollBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController
import app.norvinia.ps2.norvinia.views.ErrorLoadGames

import com.pelreno.lemuroid.app.norvinia.lib.NotificationMessageRegister

/**
 * Holds no state of its own: every remembered value lives in the composition of the functions
 * below, and the effect builders return suspend blocks that Show hands to LaunchedEffect.
 */
class HomeTabNative {

    /**
     * Draws the list and overlays, then starts three effects: the first load, the paging collector
     * and the scroll-offset collector; openGame reaches only the played-games row.
     */
    @Composable
    fun Show(controller: HomeTabNativeController, openGame: (GameManager?) -> Unit) {

        // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
        // object survives recompositions and configuration changes.
        val gamesViewModel: GamesViewModel = viewModel()

        val context = LocalContext.current
        val lazyListState = rememberLazyListState()
        val scope = rememberCoroutineScope()

        // Plain remember, so the counter restarts at 0 when Show leaves composition or the
        // activity is recreated; both paging effects read and write this one counter.
        val page = remember { mutableIntStateOf(0) }
        // Passed to recentlyAddedItem, which attaches it only in its native branch; Show passes
        // isNative false.
        val nestedScrollConnection = rememberNestedScrollInteropConnection()

        // Starts true and is saved across recreation; recentlyAddedItem draws nothing while it is
        // false.
        val drawRecentlyAdded = rememberSaveable { mutableStateOf(true) }

        // derivedStateOf turns the list into a Boolean, so readers are notified only when the list
        // goes between empty and non-empty, not on every change to its contents.
        val showPopularGames: State<Boolean> =
            remember { derivedStateOf { gamesViewModel.popularGames.isNotEmpty() } }

        val showRecommendedGames: State<Boolean> =
            remember { derivedStateOf { gamesViewModel.recommendedGames.isNotEmpty() } }

        // One holder is shared by the popular and recommended items.
        val stateHolder = rememberSaveableStateHolder()

        // Resolved in Show's composition and passed down as plain strings, because the item
        // functions take a String title.
        val popularText = stringResource(R.string.popular)
        val recommendedText = stringResource(R.string.recommendeds)

        // Called in the composable body, so it runs on every recomposition of Show, not only once.
        controller.loadView(context)

        Box(modifier = Modifier.fillMaxSize()) {
            // While gamesView is null, no list is composed and only the overlay Box below can
            // show, such as the spinner or the error panel.
            if (controller.gamesView != null) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = lazyListState,
                ) {
                    // Fixed string keys tie each section's item state to that section, so a
                    // section that appears or disappears does not shift saved state onto its
                    // neighbour.
                    item("notifications") {
                        RequestNotifications()
                    }
                    item("lastGamesPlayed") {
                        // openGame takes GameManager? here but GameManager there; a function that
                        // accepts a nullable game also fits the non-null parameter type.
                        ShowLastsGamesPlayed(openGame)
                    }
                    item("popularGames") {
                        popularGamesItem(
                            showPopularGames,
                            stateHolder,
                            gamesViewModel,
                            popularText
                        )
                    }
                    item("recommendedGames") {
                        recommendedGamesItem(
                            showRecommendedGames,
                            stateHolder,
                            gamesViewModel,
                            recommendedText
                        )
                    }
                    item("recentlyAdded") {
                        recentlyAddedItem(
                            false,
                            drawRecentlyAdded,
                            controller,
                            nestedScrollConnection,
                            gamesViewModel
                        )
                    }
                    item("bottomSpacer") { bottomSpacer() }

                }
            }

            // Composed after the LazyColumn in the same Box, so every overlay here draws on top of
            // the list and takes taps within its own bounds.
            Box(modifier = Modifier.fillMaxSize()) {

                // The indicator asks for 64 dp of width, but the 38 dp box bounds its constraints,
                // so it draws at 38 dp.
                if (gamesViewModel.state.loading.value) {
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

                // A 38 dp square clipped with a 19 dp radius, half its side, gives a circle with a
                // 26 dp spinner centred in it.
                if (gamesViewModel.state.loadingMore.value) {
                    Box(
                        modifier = Modifier
                            .padding(vertical = 20.dp)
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
                        ){
                            CircularProgressIndicator(
                                modifier = Modifier.width(26.dp),
                                color = Style.Color.background,
                                strokeWidth = 4.dp
                            )
                        }
                    }
                }

                // Same circle in the same spot as the load-more pill; if both flags are true, this
                // one is drawn later, so it covers the spinner and receives the tap.
                if (gamesViewModel.moreIconVisible.value) {
                    Box(
                        modifier = Modifier
                            .padding(vertical = 20.dp)
                            .width(38.dp)
                            .height(38.dp)
                            .clip(RoundedCornerShape(19.dp))
                            .background(Style.Color.primary)
                            .align(Alignment.BottomCenter)
                            .clickable {
                                // Scrolls one screen down, to the games just loaded.
                                gamesViewModel.moreIconVisible.value = false
                                // The flag is cleared before the launch, so the pill goes away on
                                // the next frame while the animation runs. The launch uses Show's
                                // scope, so leaving composition cancels the scroll. Example: a
                                // 1920 px viewport scrolls by 1920 px.
                                scope.launch { lazyListState.animateScrollBy(lazyListState.layoutInfo.viewportSize.height.toFloat()) }
                            }
                    ) {
                        Image(
                            painterResource(id = R.drawable.double_down_icon),
                            contentDescription = null,
                            colorFilter = ColorFilter.tint(Style.Color.darkTextColor),
                            modifier = Modifier
                                .size(32.dp)
                                .align(Alignment.Center)
                        )
                    }
                }

                // error while loading the first page
                if (gamesViewModel.state.error.value) {
                    // A nextPage of 1 means no page has loaded yet; an error on a later page shows
                    // no panel here, and the list stays as it is.
                    if (gamesViewModel.nextPage == 1) {
                        // A tap retries at once, without waiting for the network effect below.
                        ErrorLoadGames() {
                            gamesViewModel.loadGames()
                        }
                        // A LaunchedEffect inside the if starts when the panel enters composition
                        // and is cancelled when it leaves. Trace: connectivity values true, false,
                        // true drop the first true and resume at the second true; if the first
                        // value is false, nothing is dropped and the effect waits for the next
                        // true.
                        LaunchedEffect(Unit,
                            block = firstPageLoadEffect(gamesViewModel)
                        )
                    }
                }
            }
        }

        // Keyed on Unit, so it runs once each time Show enters composition; isNative false skips
        // loadView there. It asks for the extra lists only when both are empty, so one filled row
        // blocks a reload of the other. It loads the first page only when nothing is loaded and no
        // error is pending, which leaves a failed first page to the retry paths above.
        LaunchedEffect(
            Unit,
            block = initialLoadEffect(
                false,
                controller,
                gamesViewModel,
                context
            )
        )
        // Both paging effects key on the same list state; rememberLazyListState keeps one object,
        // so each starts once and runs until Show leaves composition.
        LaunchedEffect(
            lazyListState,
            block = scrollPageEffect(
                lazyListState, false, controller, context,
                gamesViewModel, page
            )
        )
        // Runs beside scrollPageEffect in its own coroutine; the two collectors share the list
        // state and the page counter, with no set order between them.
        LaunchedEffect(
            lazyListState,
            block = pageChangeEffect(
                lazyListState, false, controller,
                gamesViewModel, page
            )
        )
    }

    /**
     * Shows the banner only when notifications were off at first composition and
     * NotificationMessageRegister.shouldShowMessage returns true.
     */
    @Composable
    fun RequestNotifications() {

        val context = LocalContext.current
        // The initial value is read once and saved, so turning notifications on elsewhere does not
        // hide the banner while this state lives; only the buttons below change it.
        val visibility = rememberSaveable { mutableStateOf(!Utils.areNotificationsEnabled(context)) }
        // Not remembered, so it is read again from NotificationMessageRegister on every
        // recomposition.
        val lastSaveAt = NotificationMessageRegister.shouldShowMessage(context)

        Log.d("xxxsds", "reconstruido")

        if(visibility.value && lastSaveAt) {
            // Inside the lazy column the height is unbounded, so fillMaxSize fills only the width
            // and height(46.dp) sets the height.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 3.dp)
                    .fillMaxSize()
                    .height(46.dp)
                    .border(1.dp, Style.Color.primary, RoundedCornerShape(8.dp)),
            ) {
                // SpaceBetween pushes the label group to the start and the buttons to the end.
                Row(
                    Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.Notifications,
                            contentDescription = null,
                            modifier = Modifier.padding(start = 8.dp),
                            tint = Style.Color.primary
                        )
                        Text(
                            stringResource(R.string.settings_item_notification),
                            modifier = Modifier.padding(start = 8.dp, end = 6.dp),
                            color = Style.Color.primary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Hides the banner in its saved state and records the close time with
                        // NotificationMessageRegister.
                        Button(
                            onClick = {
                                visibility.value = false
                                NotificationMessageRegister.saveCloseTime(context)
                            },
                            modifier = Modifier.height(28.dp),
                            shape = RoundedCornerShape(30.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Style.Color.primary
                            ),
                            border = BorderStroke(1.dp, Style.Color.primary),
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { dismissButtonContent() }

                        Spacer(Modifier.size(8.dp))

                        // The callback sets visibility to true when it is called with false; the
                        // assignment after the call hides the banner.
                        Button(
                            onClick = {
                                Utils.requestNotificationPermission(context) { shouldRequest ->
                                    if (!shouldRequest) {
                                        visibility.value = true
                                    }
                                }
                                visibility.value = false
                            },
                            modifier = Modifier.height(28.dp),
                            shape = RoundedCornerShape(30.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Style.Color.primary
                            ),
                            border = BorderStroke(1.dp, Style.Color.primary),
                            contentPadding = PaddingValues(horizontal = 8.dp)
                        ) { allowButtonContent() }

                        // The trailing 8 dp spacer keeps the last button off the rounded border.
                        Spacer(Modifier.size(8.dp))
                    }
                }
            }
        }
    }

    /**
     * The scroll state and nested scroll connection are remembered even while the row is not
     * drawn, so they are ready when played games appear.
     */
    @Composable
    fun ShowLastsGamesPlayed(openGame: (GameManager) -> Unit) {

        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()

        Log.d("CHANGEXX", "ShowLastsGamesPlayed: "+GameInstallManager.playedGames.size)

        // Remembered without keys, so the connection keeps the listState it got first; that works
        // because rememberLazyListState returns the same object on every recomposition.
        val lastGamesNestedScrollConnection: NestedScrollConnection = remember { LastGamesNestedScrollConnection(listState) }

        // With no played games nothing is composed, so the item takes no height.
        if (GameInstallManager.playedGames.isNotEmpty()) {

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = HomeTabNativeController.padding * 2,
                        top = 6.dp
                    )
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The connection sits outside the row's own scrolling, so it sees only what
                    // the row left over.
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .nestedScroll(lastGamesNestedScrollConnection),
                        state = listState
                    ) {
                        // Keys come from game ids, and LazyRow throws on a duplicate key, so ids
                        // must be unique within playedGames.
                        items(
                            count = GameInstallManager.playedGames.size,
                            key = { index -> GameInstallManager.playedGames[index].id }) { index ->
                            LastGameItem(openGame, index)
                        }
                    }
                }
            }
        }
    }

    // ---- Items and effects of Show's list (HomeTabNativeNew uses the items too). Their bodies are
    // the Home* item / collector classes beside this file. ----

    @Composable
    fun LazyItemScope.notificationsItem() = HomeTabNativeRequestNotificationsItem(this@HomeTabNative)(this)

    /**
     * Builds a new item object on each composition and calls it with this LazyItemScope.
     */
    @Composable
    fun LazyItemScope.lastGamesPlayedItem(openGame: (GameManager) -> Unit) =
        HomeTabNativeLastGamesItem(this@HomeTabNative, openGame)(this)

    /**
     * Same delegation as above; the title comes in already resolved.
     */
    @Composable
    fun LazyItemScope.popularGamesItem(
        show: State<Boolean>, stateHolder: SaveableStateHolder, gamesViewModel: GamesViewModel, title: String
    ) = HomePopularGamesItem(show, stateHolder, gamesViewModel, title)(this)

    @Composable
    fun LazyItemScope.recommendedGamesItem(
        show: State<Boolean>, stateHolder: SaveableStateHolder, gamesViewModel: GamesViewModel, title: String
    ) = HomeRecommendedGamesItem(show, stateHolder, gamesViewModel, title)(this)

    @Composable
    fun LazyItemScope.recentlyAddedTitleItem(title: String) {
        Box(modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 4.dp)) { ContentTitles(title) }
    }

    /**
     * "Recently added": the title and the loaded games, in the native list view ([isNative]) or in
     * rows of GameItem3 cards; [visible] switches the section off.
     */
    @Composable
    fun LazyItemScope.recentlyAddedItem(
        isNative: Boolean,
        visible: MutableState<Boolean>,
        controller: HomeTabNativeController,
        nestedScrollConnection: NestedScrollConnection,
        gamesViewModel: GamesViewModel
    ) {
        // Returning before the Column leaves the item with zero height.
        if (!visible.value) return
        Column(modifier = Modifier.fillMaxWidth()) {
            // The heading appears only once gamesLoaded is true.
            if (gamesViewModel.gamesLoaded) recentlyAddedTitleItem(stringResource(R.string.recently_added))
            val view = controller.gamesView
            if (isNative && view != null) {
                // The factory returns the controller's existing view instead of building one, and
                // fillParentMaxHeight gives it the full height of the LazyColumn viewport.
                AndroidView(
                    factory = { view },
                    modifier = Modifier.fillParentMaxHeight().nestedScroll(nestedScrollConnection)
                )
            } else {
                // chunked requires a size of at least 1 and throws otherwise, so a column setting
                // of 0 or less falls back to one column.
                val columns = AppSettings.Mutable.columnSize.coerceAtLeast(1)
                // Example: 7 games at 3 columns give rows of 3, 3 and 1; all rows sit in this one
                // lazy item and compose together.
                gamesViewModel.games.chunked(columns).forEachIndexed { row, games ->
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
                        // Looping to columns instead of the row's size pads the last row with
                        // empty weighted boxes, so a lone card keeps one third of the width
                        // instead of stretching.
                        for (i in 0 until columns) {
                            Box(modifier = Modifier.weight(1f)) {
                                // (row + i) % 2 alternates like a checkerboard: row 0 marks
                                // columns 1 and 3, row 1 marks columns 0 and 2.
                                games.getOrNull(i)?.let { GameItem3(game = it, padding = 2.dp, isOdd = (row + i) % 2 == 1) }
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun LazyItemScope.bottomSpacer() {
        Spacer(modifier = Modifier.height(48.dp))
    }

    /**
     * The RowScope receiver matches the Button content lambda that these helpers fill.
     */
    @Composable
    fun RowScope.dismissButtonContent() {
        Text(stringResource(R.string.later), fontSize = 12.sp)
    }

    @Composable
    fun RowScope.allowButtonContent() {
        Text(stringResource(R.string.allow), fontSize = 12.sp)
    }

    /**
     * Shown with the first-page error: once the connection comes back (after being lost), the first
     * page is asked again, which clears the error and so ends this effect.
     */
    fun firstPageLoadEffect(gamesViewModel: GamesViewModel): suspend CoroutineScope.() -> Unit = {
        NetworkMonitor.isConnectedFlow().dropWhile { it }.first { it }
        gamesViewModel.loadGames()
    }

    /** Fills the popular and recommended rows and asks the first page unless they are there. */
    fun initialLoadEffect(
        isNative: Boolean,
        controller: HomeTabNativeController,
        gamesViewModel: GamesViewModel,
        context: Context
    ): suspend CoroutineScope.() -> Unit = {
        if (isNative) controller.loadView(context)
        if (gamesViewModel.popularGames.isEmpty() && gamesViewModel.recommendedGames.isEmpty())
            gamesViewModel.loadExtraList()
        if (gamesViewModel.nextPage == 1 && !gamesViewModel.state.error.value) gamesViewModel.loadGames()
    }

    /** Loads the next page when the end of the list shows. */
    fun scrollPageEffect(
        listState: LazyListState,
        isNative: Boolean,
        controller: HomeTabNativeController,
        context: Context,
        gamesViewModel: GamesViewModel,
        page: MutableIntState
    ): suspend CoroutineScope.() -> Unit = {
        HomeTabNativeVisibleItemsCollector(listState, isNative, controller, context, gamesViewModel, page).run()
    }

    /** Hides the scroll-down pill once the list is scrolled past it. */
    fun pageChangeEffect(
        listState: LazyListState,
        isNative: Boolean,
        controller: HomeTabNativeController,
        gamesViewModel: GamesViewModel,
        page: MutableIntState
    ): suspend CoroutineScope.() -> Unit = {
        HomeTabNativeScrollOffsetCollector(listState, isNative, controller, gamesViewModel, page).run()
    }

    /** One recently played game of the "last played" row: its icon and title; a tap opens it. */
    @Composable
    fun LastGameItem(openGame: (GameManager) -> Unit, index: Int) {
        // getOrNull covers a list that shrank between the count given to items and this call; a
        // missing index draws nothing.
        val game = GameInstallManager.playedGames.getOrNull(index) ?: return
        // The local icon file wins when it exists, otherwise the painter loads game.logo; exists()
        // touches the file system on every recomposition.
        val icon = File(game.iconPath)
        // A width of 72 dp is the 64 dp image plus 4 dp of padding on each side.
        Column(
            modifier = Modifier
                .padding(end = 8.dp)
                .width(72.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Style.Color.background2)
                .clickable { openGame(game) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = rememberAsyncImagePainter(if (icon.exists()) icon else game.logo),
                contentDescription = game.title,
                modifier = Modifier.padding(4.dp).size(64.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
            // maxLines 1 cuts longer titles to a single line at 10 sp.
            Text(
                text = game.title,
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
                color = Style.Color.textColor,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * Keeps the horizontal drag the "last played" row did not use from reaching the pager around the
 * Home tab, so flinging the row to its end does not change the page.
 */
internal class LastGamesNestedScrollConnection(private val listState: LazyListState) : NestedScrollConnection {
    /**
     * Returning available.x claims all horizontal scroll the row left over, so ancestors get none,
     * while vertical scroll passes on. Example: available (-40, 12) returns (-40, 0), leaving (0,
     * 12) for the parents. With no items, it claims nothing.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
        if (listState.layoutInfo.totalItemsCount > 0) Offset(available.x, 0f) else Offset.Zero

    /**
     * The same rule applies to flings: leftover horizontal velocity is consumed and vertical
     * velocity goes on to the parents.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        if (listState.layoutInfo.totalItemsCount > 0) Velocity(available.x, 0f) else Velocity.Zero
}
