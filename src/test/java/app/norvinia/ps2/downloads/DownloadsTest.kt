/*
 * Runs MainActivityNorvinia through createAndroidComposeRule and taps play by calling
 * GameActionListener on the UI thread. It waits with Downloads.until, stepping Compose's idle
 * between checks. The tests cover the interstitial count, the installed file, the emulation intent
 * for each engine setting, statuses 5, 1 and 2 with a progress notification, and the cool-down
 * dialog with its rewarded-ad unlock. setUp resets shared download state and moves the main looper
 * 4 s forward before each test.
 */
package app.norvinia.ps2.downloads

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.ArmSX2V2EmulationActivity
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.start.StandInServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ads.AdNetworkStandIn
import java.io.File
import java.time.Duration

/** From the main screen: play a catalogue game, its download and install, the free users' cool-down. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class DownloadsTest {
    init {
        StandInServers.start()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivityNorvinia>()

    private val activity get() = compose.activity
    private val ctx: Context get() = compose.activity
    private fun game(id: Int, title: String, file: String) = GameManager(id = id, title = title, gameFileName = file)
    /**
     * Steps with compose.waitForIdle, so Compose recomposes between checks.
     */
    private fun waitFor(cond: () -> Boolean) = Downloads.until(step = { compose.waitForIdle() }, cond = cond)

    @Before
    fun setUp() {
        Downloads.reset(ctx)
        // past the start-up delays (NewDownloadSystem.init, dialog settings, interstitial load)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        AppSettings.noticedSocialNetworksOk(ctx)
        compose.waitForIdle()
    }

    /** Tapping play on the tap-through listener the screens use. */
    private fun tapPlay(game: GameManager) {
        // The listener is given the activity and may start activities or show dialogs from it, so
        // it runs on the UI thread.
        compose.runOnUiThread { GameActionListener.onGameAction(game, activity, GameAction.OPEN) }
    }

    /** Play shows the interstitial, downloads a missing game, then launches it in the engine of the settings. */
    @Test
    fun playFromCatalogue() {
        val shownBefore = AdNetworkStandIn.interstitialsShown.get()
        tapPlay(game(101, "Sky Racer Turbo", "sky_racer_turbo.zip"))
        // The first tap downloads and installs; the .zip ends up as a .iso under games/.
        waitFor { GameInstallManager.getGameById(101)?.status == 2 }
        assertTrue(AdNetworkStandIn.interstitialsShown.get() > shownBefore)
        assertTrue(File(ctx.filesDir, "games/sky_racer_turbo.iso").isFile)

        AppSettings.setEmulatorEngine(ctx, "armsx2")
        // The same id again, now installed, with the engine set to armsx2.
        tapPlay(game(101, "Sky Racer Turbo", "sky_racer_turbo.zip"))
        var started = shadowOf(activity).nextStartedActivity
        // Keeps an intent already seen, otherwise polls nextStartedActivity until one appears.
        waitFor { started != null || shadowOf(activity).nextStartedActivity.also { started = it } != null }
        assertEquals(ArmSX2V2EmulationActivity::class.java.name, started.component?.className)
        assertEquals("sky_racer_turbo.iso", started.getStringExtra("gameFileName"))
        assertEquals(101, started.getIntExtra("gameId", 0))
        assertEquals("Sky Racer Turbo", started.getStringExtra("gameTitle"))
        assertTrue(started.getBooleanExtra("autoSave", false))

        AppSettings.setEmulatorEngine(ctx, "default")
        tapPlay(game(101, "Sky Racer Turbo", "sky_racer_turbo.zip"))
        started = null
        waitFor { shadowOf(activity).nextStartedActivity.also { started = it } != null }
        // The default engine is checked by class name and gets the image's full path, not just its
        // file name.
        assertEquals("app.norvinia.ps2.emulation.EmulationActivity", started.component?.className)
        assertEquals(File(ctx.filesDir, "games/sky_racer_turbo.iso").absolutePath, started.getStringExtra("gamePath"))
    }

    /**
     * A download from the game server goes 5 -> 1 -> 2 with a progress notification; the archive is extracted,
     * once, though the main screen was opened twice.
     */
    @Test
    fun downloadAndInstall() {
        // A second main screen is built, so two exist while the archive is extracted.
        Robolectric.buildActivity(MainActivityNorvinia::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val game = game(102, "Shadow Blade", "shadow_blade.zip")
        val statuses = mutableListOf<Int>()
        var notified = false
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Records each status once per change, and whether a notification for id 102 exists while
        // the status is 1.
        game.addListener(GameManager.Listener({ s ->
            if (statuses.lastOrNull() != s) statuses += s
            if (s == 1) notified = shadowOf(nm).getNotification(102) != null
        }, {}, {}))
        tapPlay(game)
        waitFor { game.status == 2 }
        // Leading 0 statuses, recorded before the download starts, are skipped.
        assertEquals(listOf(5, 1, 2), statuses.dropWhile { it == 0 })
        assertTrue("progress notification", notified)
        assertEquals("cleared once installed", null, shadowOf(nm).getNotification(102))
        val games = File(ctx.filesDir, "games")
        assertEquals("shadow_blade.iso", GameInstallManager.getGameById(102)?.gameFileName)
        assertTrue(File(games, "shadow_blade.iso").length() > 0)
        assertFalse(File(games, "shadow_blade.zip").exists())
    }

    /** A second download inside the cool-down shows the dialog with the time left; the rewarded ad unlocks one. */
    @Test
    fun coolDownAndRewardedUnlock() {
        tapPlay(game(101, "Sky Racer Turbo", "sky_racer_turbo.zip"))
        waitFor { GameInstallManager.getGameById(101)?.status == 2 }
        // Four seconds of looper time pass while the countdown runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // the countdown ticks
        tapPlay(game(103, "Lost Kingdom Quest", "lost_kingdom_quest.zip"))
        val watchAd = activity.getString(R.string.watch_ad)
        waitFor { compose.onAllNodesWithText(watchAd).fetchSemanticsNodes().isNotEmpty() }
        // setUp's 30-minute window minus the time passed leaves a countdown starting with "29:".
        assertTrue(compose.onAllNodesWithText("29:", substring = true).fetchSemanticsNodes().isNotEmpty())
        // A blocked download adds no entry to the list.
        assertEquals(null, GameInstallManager.getGameById(103))

        val rewardedBefore = AdNetworkStandIn.rewardedShown.get()
        compose.onNodeWithText(watchAd).performClick()
        // Watching the rewarded ad lets game 103 download through to status 2.
        waitFor { GameInstallManager.getGameById(103)?.status == 2 }
        assertEquals(rewardedBefore + 1, AdNetworkStandIn.rewardedShown.get())
        assertTrue(compose.onAllNodesWithText(watchAd).fetchSemanticsNodes().isEmpty())

        // the ad unlocked one download only
        tapPlay(game(104, "Iron Fist Arena", "iron_fist_arena.zip"))
        // Another tap shows the dialog again and adds no entry for game 104.
        waitFor { compose.onAllNodesWithText(watchAd).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, GameInstallManager.getGameById(104))
    }
}
