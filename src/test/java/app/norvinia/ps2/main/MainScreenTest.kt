/*
 * Drives MainActivityNorvinia through Compose semantics under Robolectric against StandInServers,
 * launching it with ActivityScenario. It covers the toolbar tabs and pager, Home paging and error
 * recovery, the menu entries, the one-time update notice and the online counters. Tests read
 * shared state directly from the activity's companion (pagerState, supportDialogManager), the Tab
 * objects and OnlineUsersCount, and compare it with what the semantics tree shows. waitForText and
 * the local await pump the main looper inside compose.waitUntil, because network results and the
 * app's own delays land there. tearDown clears the failing flag and closes whatever scenario is
 * open.
 */
package app.norvinia.ps2.main

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.OnlineUsersCount
import app.norvinia.ps2.norvinia.PolicyPrivacyActivity
import app.norvinia.ps2.norvinia.WebviewActivity
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.models.Tab
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity
import app.norvinia.ps2.start.StandInServers
import io.socket.client.IO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The main screen as the launcher opens it, on the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class MainScreenTest {
    init {
        StandInServers.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until launch runs. A test that relaunches closes the old scenario first and overwrites
     * this, and tearDown closes the last one.
     */
    private var scenario: ActivityScenario<MainActivityNorvinia>? = null

    /**
     * onActivity runs its block synchronously on the activity, so a is set before the return. If
     * launch was never called, the !! throws.
     */
    private val activity: MainActivityNorvinia
        get() {
            var a: MainActivityNorvinia? = null
            scenario!!.onActivity { a = it }
            return a!!
        }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivityNorvinia::class.java)
        // Waits until Compose is idle so the first frame exists before any node is looked up.
        compose.waitForIdle()
    }

    @After
    fun tearDown() {
        StandInServers.game.failing = false
        scenario?.close()
    }

    /**
     * A substring match, so a title inside a longer label also counts. Waits up to 30 s, pumping
     * the looper each check.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches by semantics id, which turns a fetched SemanticsNode back into an interaction that
     * can be clicked or swiped.
     */
    private fun node(n: SemanticsNode) = compose.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id })

    /** The toolbar's leftmost button (the menu icon has no label). */
    private fun tapMenu() {
        // Every clickable node whose bottom is at or above the top of the Home tab lies in the
        // toolbar, and the smallest left edge wins. If no node qualifies, minBy throws
        // NoSuchElementException.
        val tabsTop = compose.onNodeWithContentDescription("Home").fetchSemanticsNode().boundsInRoot.top
        val menu = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.bottom <= tabsTop }.minBy { it.boundsInRoot.left }
        node(menu).performClick()
        compose.waitForIdle()
    }

    @Test
    fun launcherShowsToolbarTabsAndHomeWithServerGames() {
        launch()
        listOf("Categories", "My games", "Home", "Favorites", "Search").forEach {
            compose.onNodeWithContentDescription(it).assertExists()
        }
        compose.onNodeWithText(activity.getString(app.norvinia.ps2.R.string.subtitle)).assertIsDisplayed()
        // The pages seen across these tests are Categories 0, Home 2, Favorites 3 and Search 4,
        // which matches the order of the list checked above.
        assertEquals(2, MainActivityNorvinia.pagerState.currentPage)
        assertTrue(Tab.Home.active.value)
        waitForText("Temple Explorer")
        waitForText("Popular")
        compose.onNodeWithText("Popular").assertIsDisplayed()
        compose.onNodeWithText("Recently added").assertIsDisplayed()
        compose.onAllNodesWithText("Shadow Blade", substring = true)[0].assertIsDisplayed()
    }

    @Test
    fun tabTapAndSwipeChangePageSearchFocusesAndBackReturnsHome() {
        launch()
        compose.onNodeWithContentDescription("Categories").performClick()
        compose.waitForIdle()
        assertEquals(0, MainActivityNorvinia.pagerState.currentPage)
        assertTrue(Tab.Categories.active.value && !Tab.Home.active.value)
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForIdle()
        assertEquals(4, MainActivityNorvinia.pagerState.currentPage)
        assertTrue(Tab.Search.active.value)
        // Opening Search leaves a focused text field on its page.
        compose.onNode(hasSetTextAction() and isFocused()).assertExists()
        // Back from any page other than Home returns to Home (page 2) and does not finish the
        // activity.
        compose.runOnUiThread { activity.onBackPressed() }
        compose.waitForIdle()
        assertEquals(2, MainActivityNorvinia.pagerState.currentPage)
        assertTrue(Tab.Home.active.value && !Tab.Search.active.value)
        // A swipe on the pager moves to the next page and lights its tab.
        val pager = compose.onAllNodes(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .fetchSemanticsNodes().maxBy { it.boundsInRoot.height }
        // The pager is taken as the tallest node with a horizontal scroll range. swipeLeft from
        // Home (2) lands on Favorites (3).
        node(pager).performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(3, MainActivityNorvinia.pagerState.currentPage)
        assertTrue(Tab.Favorites.active.value)
        compose.runOnUiThread { activity.onBackPressed() }
        compose.waitForIdle()
        assertEquals(2, MainActivityNorvinia.pagerState.currentPage)
        // From Home, back finishes the activity. isFinishing is read straight away, without
        // waiting for idle.
        compose.runOnUiThread { activity.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeLoadsNextPageAndReloadsAfterServerError() {
        launch()
        // Page 2 (pages of 4) follows page 1: the oldest game shows in "Recently added" at the list's end.
        // The Home tab queues page 2 only when it starts while page 1 is still loading; else it asks as a scroll does.
        val model = ViewModelProvider(activity)[GamesViewModel::class.java]
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); model.nextPage >= 2 }
        // A value of exactly 2 means page 2 was neither queued nor already loaded, so it is asked
        // for here on the UI thread.
        if (model.nextPage == 2) compose.runOnUiThread { model.loadMoreGames() }
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); model.nextPage == 3 }
        // Six games over two pages of four: the second page holds only 102 and 101.
        assertEquals(listOf(106, 105, 104, 103, 102, 101), model.games.map { it.id })
        val list = compose.onAllNodes(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .fetchSemanticsNodes().maxBy { it.boundsInRoot.height }
        // Three upward swipes on the tallest vertically scrolling node bring the end of the list,
        // and its oldest game, into view.
        repeat(3) { node(list).performTouchInput { swipeUp() } }
        compose.waitForIdle()
        compose.onNodeWithText("Sky Racer Turbo", substring = true).assertIsDisplayed()
        // Closed so that the relaunch builds a new activity, and the new GamesViewModel loads with
        // the failure flag already set.
        scenario!!.close()
        // With the server down the page shows the error view; Reload asks again.
        StandInServers.game.failing = true
        launch()
        waitForText("Error load games")
        StandInServers.game.failing = false
        // Reload is tapped only after the flag is cleared, so the retried first page succeeds.
        compose.onNodeWithText("Reload").performClick()
        waitForText("Temple Explorer")
        compose.onAllNodesWithText("Error load games").assertCountEquals0()
        val again = ViewModelProvider(activity)[GamesViewModel::class.java]
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); again.popularGames.isNotEmpty() && again.recommendedGames.isNotEmpty() }
    }

    @Test
    fun homeMenuEntriesStartTheirScreens() {
        launch()
        tapMenu()
        compose.onNodeWithText("Be premium").performClick()
        compose.waitForIdle()
        // nextStartedActivity removes the intent it returns, so each later check sees only the
        // start that followed.
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Choosing an entry closes the menu, so tapMenu has to open it again before the next
        // entry.
        compose.onAllNodesWithText("Be premium").assertCountEquals0()
        tapMenu()
        compose.onNodeWithText("Privacy policy").performClick()
        compose.waitForIdle()
        val started = shadowOf(activity).nextStartedActivity.component!!.className
        assertEquals(PolicyPrivacyActivity::class.java.name, started)
        // Besides its class name, the started screen must be a subclass of WebviewActivity.
        assertTrue(WebviewActivity::class.java.isAssignableFrom(Class.forName(started)))
        tapMenu()
        compose.onNodeWithText("Contact").performClick()
        compose.waitForIdle()
        // Contact starts no activity; it makes the shared supportDialogManager visible.
        assertTrue(MainActivityNorvinia.supportDialogManager.visibility.value)
    }

    @Test
    fun updateNoticeShowsOnceAfterAnUpdate() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        @Suppress("DEPRECATION")
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode.toLong()
        ctx.getSharedPreferences("norvinia_prefs", Context.MODE_PRIVATE).edit()
            .putLong("app_update_noticed_version", version - 1).commit()
        launch()
        compose.onNodeWithText("App update notice").assertIsDisplayed()
        compose.onNodeWithText("Close").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("App update notice").assertCountEquals0()
        scenario!!.close()
        launch()
        // After Close, a fresh launch shows no notice, so dismissing it must persist the current
        // version.
        compose.onAllNodesWithText("App update notice").assertCountEquals0()
    }

    @Test
    fun toolbarCountsFollowTheOnlineService() {
        launch()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) // remote settings are asked 2.5 s after start
        val online = StandInServers.online
        // Time runs on while waiting: the app's own retries and delays are on the main looper's clock.
        fun await(what: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); what() }
        // True only when OnlineUsersCount holds both numbers and each number also appears as text
        // somewhere on screen.
        fun shows(users: Int, playing: Int) = await {
            OnlineUsersCount.onlineUsers == users && OnlineUsersCount.playingUsers == playing &&
                compose.onAllNodesWithText("$users").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("$playing").fetchSemanticsNodes().isNotEmpty()
        }
        // Waits until the service reports someone online and the app holds the same count.
        await { online.onlineUsers > 0 && OnlineUsersCount.onlineUsers == online.onlineUsers }
        val users = online.onlineUsers
        val playing = online.playingUsers
        shows(users, playing)
        // A separate client with its own userId and forceNew, so it opens its own connection and
        // counts as one more user.
        val other = IO.socket(online.url, IO.Options().apply { query = "userId=x-main-test"; forceNew = true })
        try {
            other.connect()
            await { online.isOnline("x-main-test") }
            // Announcing play of game 101 should raise both counts by one.
            other.emit("startPlaying", JSONObject().put("userId", "x-main-test").put("gameId", 101).put("title", "Sky Racer Turbo"))
            shows(users + 1, playing + 1)
        } finally {
            // Disconnected in finally so the extra user does not stay connected when an assertion
            // fails.
            other.disconnect()
        }
    }

    /**
     * Counts the matches through fetchSemanticsNodes, so it passes exactly when nothing matches.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.assertCountEquals0() =
        assertEquals(0, fetchSemanticsNodes().size)
}
