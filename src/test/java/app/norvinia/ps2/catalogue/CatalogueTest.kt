/*
 * Drives the real activities and Compose screens against StandInServers.game, covering the Games,
 * Categories, Favorites and Search tabs, game details, deleting, rating and notification taps.
 * Each test starts from an empty stored game list that restartDeviceGames reloads. Every launched
 * activity goes into scenarios, so close can shut them all, hide the review dialog, sign out and
 * drain the main looper. Nodes are found by semantics such as content description, text, click
 * action or text action. Started intents are read from the application shadow and not followed, so
 * a test launches the next activity itself from the captured intent.
 */
package app.norvinia.ps2.catalogue

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppListeners
import app.norvinia.ps2.norvinia.CategoryActivity
import app.norvinia.ps2.norvinia.GameActivity
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.dialogs.ReviewGameDialogController
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.start.StandInServers
import app.norvinia.ps2.start.newAppProcess
import app.norvinia.ps2.user.NotificationsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The catalogue jobs run from the app's own screens against the stand-in game server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class CatalogueTest {
    init {
        StandInServers.start()
    }

    /**
     * The empty rule hosts no activity of its own: activities come from ActivityScenario, and the
     * rule finds nodes in whatever Compose content is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Holds every scenario started through launch, so close can shut them after each test,
     * including scenarios that the test has already closed itself.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before
    fun clean() {
        // jumpToMyGames lives in an object and outlives a single test, so it is reset before each
        // test.
        AppListeners.jumpToMyGames = false
        // Removes the stored list, so the reload below has no saved list to read from.
        File(app.filesDir, "games_list.json").delete()
        restartDeviceGames()
        // Discards intents recorded by earlier tests, so started() only returns intents from this
        // test.
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun close() {
        // runCatching lets a scenario that is already closed, as in the rating test, or one that
        // fails to close, not stop the rest from closing.
        scenarios.forEach { runCatching { it.close() } }
        // The review dialog's state sits in an object and would otherwise stay visible into the
        // next test; signing out and idling the looper also let posted callbacks finish here.
        ReviewGameDialogController.hide()
        System.clearProperty("norvinia.signin.email")
        LoginWithGoogle.logout(app) {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    // --- helpers ---

    /** The device's game list read again from storage, as a new run of the app does. */
    private fun restartDeviceGames() {
        // The private loaded flag is cleared by reflection, with the object itself as receiver, so
        // the next getGameList call reloads instead of using the list it already holds.
        GameInstallManager::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(GameInstallManager, false)
        GameInstallManager.getGameList(app)
    }

    /** A catalogue game put on the device the way a finished install leaves it (status 2, image in games/). */
    private fun installed(id: Int, title: String, file: String): GameManager {
        // The image URL points at the game server's images/<id>.png; for example, id 101 gives
        // images/101.png.
        val game = GameInstallManager.addGame(app, GameManager(id, title, "${StandInServers.game.url}images/$id.png", gameFileName = file))
        File(app.filesDir, "games").mkdirs()
        // A few bytes under games/ with the entry's file name are enough to give the entry a file,
        // which the delete test later checks is removed.
        File(File(app.filesDir, "games"), file).writeText("iso")
        game.progress = 100f
        game.status = 2
        // updateList runs after progress and status are set, so it sees their final values.
        GameInstallManager.updateList(app)
        return game
    }

    /**
     * Every activity goes through here, so each one is recorded for close.
     */
    private fun <A : Activity> launch(intent: Intent): ActivityScenario<A> =
        ActivityScenario.launch<A>(intent).also { scenarios += it }

    private fun main(): ActivityScenario<MainActivityNorvinia> = launch(Intent(app, MainActivityNorvinia::class.java))

    private fun tab(title: String) {
        // Requiring a click action narrows the match to the tappable tab, leaving out other nodes
        // with the same description.
        compose.onNode(hasContentDescription(title) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * Uses the unmerged tree, so text inside merged clickable cells matches as its own node;
     * fetchSemanticsNodes returns an empty list instead of failing, so shown simply gives false.
     */
    private fun shown(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test by timing out if the node has not appeared within 10 seconds.
     */
    private fun await(m: SemanticsMatcher) = compose.waitUntil(10_000) { shown(m) }

    /**
     * Each call to nextStartedActivity removes one intent and gives null when none are left, so
     * the sequence stops at the first null and empties the queue.
     */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Takes the last intent for the class and empties the queue at the same time, so intents
     * started before this call are not seen by a later call.
     */
    private fun started(cls: Class<*>): Intent? = startedActivities().lastOrNull { it.component?.className == cls.name }

    // --- jobs ---

    @Test
    fun gamesTabListsEachInstalledGameWithItsStatusAndCroppedIcon() {
        val racer = installed(101, "Sky Racer Turbo", "sky_racer_turbo.iso")
        // Added directly and not through installed(): status 5 with progress 40 should show as
        // "Downloading" and "40%".
        val blade = GameInstallManager.addGame(app, GameManager(102, "Shadow Blade", "${StandInServers.game.url}images/102.png", gameFileName = "shadow_blade.zip"))
            .apply { status = 5; progress = 40f }
        main()
        tab("My games")
        await(hasText("Sky Racer Turbo"))
        // each cell shows its own game: the downloading one with its status and percent
        assertTrue(shown(hasText("Shadow Blade")))
        assertTrue(shown(hasText("Downloading")))
        assertTrue(shown(hasText("40%")))
        // only the installed game can be rated
        assertEquals(1, compose.onAllNodes(hasContentDescription("Rate this game")).fetchSemanticsNodes().size)
        // Waits until the installed game's icon file exists at its iconPath while the tab is
        // showing.
        compose.waitUntil(10_000) { File(racer.iconPath).isFile }
        // a failed download added first and the downloading one installed: each cell still shows its own game
        GameInstallManager.addGame(app, GameManager(103, "Lost Kingdom Quest", gameFileName = "lost_kingdom_quest.zip")).status = 3
        blade.status = 2
        await(hasText("Error download"))
        assertFalse(shown(hasText("Downloading")))
        assertEquals(2, compose.onAllNodes(hasContentDescription("Rate this game")).fetchSemanticsNodes().size)
    }

    @Test
    fun categoriesTabListsServerCategoriesAndOpensOneWithOnlyItsGames() {
        main()
        tab("Categories")
        await(hasText("Racing"))
        listOf("Action", "Adventure", "Fighting", "Sports", "RPG").forEach { assertTrue(it, shown(hasText(it))) }
        // The category name sits inside a clickable card, so the unmerged tree is needed to click
        // it.
        compose.onNode(hasText("Racing") , useUnmergedTree = true).performClick()
        // The click only records an intent for CategoryActivity, which Robolectric does not open;
        // the test checks its extras (42, Racing) and then launches it itself.
        val intent = started(CategoryActivity::class.java)!!
        assertEquals(42, intent.getIntExtra("category", 0))
        assertEquals("Racing", intent.getStringExtra("categoryName"))
        launch<CategoryActivity>(intent)
        await(hasText("5400")) // Sky Racer Turbo's views, the one Racing game
        listOf("8100", "3900", "6200", "2500", "1800").forEach { assertFalse("other category's game $it", shown(hasText(it))) }
    }

    @Test
    fun favouriteKeptAcrossRestartAndSearchListsServerMatches() {
        installed(103, "Lost Kingdom Quest", "lost_kingdom_quest.iso")
        main()
        tab("Favorites")
        await(hasText("No favorites games yet"))
        tab("My games")
        await(hasContentDescription("Favorite desc"))
        compose.onNode(hasContentDescription("Favorite desc")).performClick()
        compose.waitForIdle()
        // Closing the screen and reloading the list stand for a new run, so the favourite must
        // come back from storage; removeAt also keeps close from closing this scenario a second
        // time.
        scenarios.removeAt(0).close()
        restartDeviceGames()
        main()
        tab("Favorites")
        await(hasText("Lost Kingdom Quest"))
        assertFalse(shown(hasText("No favorites games yet")))

        tab("Search")
        // onNode needs exactly one text field on the Search tab and fails if there are none or
        // several.
        compose.onNode(hasSetTextAction()).performTextInput("kingdom")
        await(hasText("3900")) // Lost Kingdom Quest's views
        // 8100 is Shadow Blade's view count, as the details test shows, and "kingdom" does not
        // match that title.
        assertFalse(shown(hasText("8100")))
    }

    @Test
    fun gameDetailsFromGameJsonAndPlayGoesThroughTheActionListener() {
        // Category 40 (Action) lists the game with 8100 views, and tapping it records a
        // GameActivity intent carrying the game as JSON.
        launch<CategoryActivity>(Intent(app, CategoryActivity::class.java).putExtra("category", 40).putExtra("categoryName", "Action"))
        await(hasText("8100"))
        compose.onNode(hasText("8100"), useUnmergedTree = true).performClick()
        val intent = started(GameActivity::class.java)!!
        assertTrue(intent.getStringExtra("gameJson")!!.contains("Shadow Blade"))
        val actions = mutableListOf<Pair<Int, GameAction>>()
        // Records the id and action of each game action, so the Play tap can be checked as exactly
        // one OPEN for game 102.
        GameActionListener.setListener { game, _, action -> actions += game.id to action }
        launch<GameActivity>(intent)
        await(hasText("Shadow Blade"))
        assertTrue(shown(hasText("A ninja sneaks through a castle at night.")))
        assertTrue(shown(hasText("40 KB", substring = true)))
        await(hasText("Great stealth levels.")) // the server's review
        // Play is scrolled into view first, since it may sit below the visible part of the screen.
        compose.onNode(hasText("Play") and hasClickAction()).performScrollTo().performClick()
        assertEquals(listOf(102 to GameAction.OPEN), actions)
        // the main screen, where the play dialogs and the download show, comes to the front on the Games tab
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(MainActivityNorvinia::class.java)!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        main()
        // The main looper is idled inside the condition for the reason given at the review-sent
        // wait below; page 1 is where the pager should land.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); MainActivityNorvinia.pagerState.currentPage == 1 }
    }

    @Test
    fun deleteAfterConfirmationRemovesFilesAndEntry() {
        val game = installed(104, "Iron Fist Arena", "iron_fist_arena.iso")
        val image = File(File(app.filesDir, "games"), game.gameFileName)
        main()
        tab("My games")
        await(hasText("Iron Fist Arena"))
        compose.onNode(hasContentDescription("Delete")).performClick()
        // CANCEL is matched as a substring, while DELETE below must be the whole text.
        compose.onNode(hasText("CANCEL", substring = true)).performClick()
        compose.waitForIdle()
        // Cancel must leave both the image file and the list entry in place.
        assertTrue("cancel keeps the game", image.isFile && GameInstallManager.getGameById(104) != null)
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.onNode(hasText("DELETE")).performClick()
        compose.waitForIdle()
        assertFalse(image.exists())
        assertEquals(null, GameInstallManager.getGameById(104))
        // Reads the stored list file itself, so the removal is checked in storage and not only in
        // memory.
        assertFalse(File(app.filesDir, "games_list.json").readText().contains("Iron Fist Arena"))
        await(hasText("No games yet"))
    }

    // Without the w/h qualifiers: Robolectric freezes a Compose dialog holding a text field when they are set
    // (robolectric/robolectric#8460).
    @Test
    @Config(qualifiers = "port-xxhdpi")
    fun rateSignedInSendsStarsAndCommentAndRefusesOffensiveWords() {
        // Set before the sign-in tap, and cleared again by close so later tests do not see it.
        System.setProperty("norvinia.signin.email", "rater@example.com")
        installed(105, "Goal Street Football", "goal_street_football.iso")
        main()
        tab("My games")
        await(hasContentDescription("Rate this game"))
        compose.onNode(hasContentDescription("Rate this game")).performClick()
        compose.waitForIdle()
        compose.onNode(hasText("Login with google")).performClick()
        await(hasText("Review"))
        // Only reviews for game 105 count, so reviews left on the server by other tests do not
        // matter.
        fun mine() = StandInServers.game.reviews().filter { it["game_id"].asInt == 105 }
        val review = hasText("Review") and hasClickAction()
        // no stars picked: nothing is sent
        compose.onNode(review).performClick()
        compose.waitForIdle()
        assertEquals(app.getString(R.string.rate_the_game_between_1_to_5), ShadowToast.getTextOfLatestToast())
        // The stars are the clickable nodes in the dialog that are neither the text field nor the
        // Review button; stars[3] is the fourth one, which gives the 4 stars checked later.
        val stars = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasSetTextAction() and !hasText("Review"))
        stars[3].performClick()
        compose.waitForIdle()
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // offensive words are refused in any case and inside longer words
        for (bad in listOf("this is shit", "PUTA game", "total bullshit", "Joder!")) {
            // Replacing the whole text tests each phrase on its own, with nothing left over from
            // the previous one.
            field.performTextReplacement(bad)
            compose.onNode(review).performClick()
            compose.waitForIdle()
            // a comment let through would put the spinner in place of the form and the warning
            assertTrue(bad, shown(hasText("Review no offensive words")) && compose.onAllNodes(review).fetchSemanticsNodes().size == 1)
        }
        // No refused comment may have reached the server.
        assertTrue(mine().isEmpty())
        // The surrounding spaces must be trimmed before sending, as the comment check below
        // expects "Great football fun".
        field.performTextReplacement("  Great football fun  ")
        compose.onNode(review).performClick()
        // the answer is posted to the main looper, which waitUntil leaves alone while Compose is idle
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !ReviewGameDialogController.visible.value }
        assertEquals(app.getString(R.string.review_sent), ShadowToast.getTextOfLatestToast())
        val sent = mine().single()
        assertEquals(4, sent["stars"].asInt)
        assertEquals("Great football fun", sent["comment"].asString)
        // The review carries the id of the signed-in account.
        assertEquals(LoginWithGoogle.account!!.id, sent["user_id"].asString)
        // a 4-star review asks to rate the app; the user answers later
        compose.onNode(hasText(app.getString(R.string.app_review_later))).performClick()

        // The next run: the account signed in before is there from the start, with the user's review.
        scenarios.forEach { it.close() }
        newAppProcess()
        main()
        tab("My games")
        await(hasContentDescription("Rate this game"))
        compose.onNode(hasContentDescription("Rate this game")).performClick()
        // The saved comment is awaited with the main looper idled in the condition, as at the
        // review-sent wait, while the missing sign-in button shows the account came back by
        // itself.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shown(hasText("Great football fun")) }
        assertFalse(shown(hasText("Login with google")))
    }

    @Test
    fun notificationTapOpensReviewSheetOrNotifications() {
        // Counting the clicks first makes clicks recorded by earlier tests irrelevant.
        val clicks = StandInServers.game.notificationClicks().size
        // The extras are the ones a tapped notification brings: type game for game 102, with
        // notification id 77.
        launch<MainActivityNorvinia>(Intent(app, MainActivityNorvinia::class.java)
            .putExtra("type", "game").putExtra("id", "102").putExtra("title", "Shadow Blade")
            .putExtra("action", "open_post").putExtra("notification_id", "77"))
        // Moves the main looper's clock 2.6 s forward, so tasks delayed up to that point run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        await(hasText("Great stealth levels."))
        assertTrue(shown(hasText("Shadow Blade")))
        compose.waitUntil(5_000) { StandInServers.game.notificationClicks().size > clicks }
        // The notification id, given as the text "77", reaches the server as the number 77.
        assertEquals(77, StandInServers.game.notificationClicks().last())
        // A game notification opens the review sheet on the main screen and does not start
        // NotificationsActivity.
        assertEquals(null, started(NotificationsActivity::class.java))

        launch<MainActivityNorvinia>(Intent(app, MainActivityNorvinia::class.java).putExtra("type", "follow_you"))
        assertTrue(started(NotificationsActivity::class.java) != null)
    }
}
