package app.norvinia.ps2.user

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.SubscriptionCodeManager
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.start.StandInServers
import app.norvinia.ps2.user.dialogs.RedeemSubscriptionDialogController
import app.norvinia.ps2.user.dialogs.SeasonPrizesDialogController
import app.norvinia.ps2.user.dialogs.SetUsernameDialogController
import app.norvinia.ps2.user.dialogs.UserOptionsDialogController
import app.norvinia.ps2.user.dialogs.ViewProfileDialogController
import app.norvinia.ps2.user.playtime.PlaytimeStore
import app.norvinia.ps2.user.views.formatPlayed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.signin.GoogleSignInStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Shared set-up of the user tests: stand-in servers, a Google account on the device, no user signed in. */
object UserTestKit {
    const val EMAIL = "tester@example.com"
    const val ANA = "100000000000000000001"

    fun reset() {
        StandInServers.start()
        System.setProperty(GoogleSignInStandIn.EMAIL_PROPERTY, EMAIL)
        UserMutables.setUser(null)
        UserMutables.unreadNotificationsCount.value = 0
        listOf(SetUsernameDialogController.visible, UserOptionsDialogController.visible, ViewProfileDialogController.visible,
            RedeemSubscriptionDialogController.visible, SeasonPrizesDialogController.visible).forEach { it.value = false }
    }

    /** Leaves no signed-in user, session or device account behind for the other tests of this JVM. */
    fun cleanup(ctx: Context) {
        SessionManager.clear(ctx); UserMutables.setUser(null)
        System.clearProperty(GoogleSignInStandIn.EMAIL_PROPERTY)
    }

    fun myId() = GoogleSignInStandIn.deviceAccount()!!.id

    /** Waits (pumping the main looper) until [cond] holds. */
    fun until(idle: () -> Unit = {}, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            ShadowLooper.idleMainLooper(); idle(); Thread.sleep(20)
        }
    }

    /** Signs in through the user server with the stand-in account's id token (as LoginWithGoogle does). */
    fun login(ctx: Context, idle: () -> Unit = {}) {
        UserService.loginWithIdToken(ctx, GoogleSignInStandIn.idToken(GoogleSignInStandIn.deviceAccount()!!))
        until(idle) { UserMutables.isLogged.value }
    }

    /** A tiny ISO 9660 image whose SYSTEM.CNF boots [serial] written as e.g. "SLUS_123.45". */
    fun iso(file: File, boot: String = "SLUS_123.45"): File {
        val img = ByteArray(20 * 2048)
        fun le32(at: Int, v: Int) { for (i in 0..3) img[at + i] = (v shr (8 * i)).toByte() }
        val pvd = 16 * 2048
        img[pvd] = 1; "CD001".toByteArray().copyInto(img, pvd + 1)
        img[pvd + 156] = 34; le32(pvd + 158, 18); le32(pvd + 166, 2048)
        val cnf = "BOOT2 = cdrom0:\\$boot;1\nVER = 1.00\n".toByteArray()
        val name = "SYSTEM.CNF;1".toByteArray()
        val dir = 18 * 2048
        img[dir] = (34 + name.size).toByte(); le32(dir + 2, 19); le32(dir + 10, cnf.size)
        img[dir + 32] = name.size.toByte(); name.copyInto(img, dir + 33)
        cnf.copyInto(img, 19 * 2048)
        file.parentFile?.mkdirs(); file.writeBytes(img)
        return file
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class UserTest {
    init { UserTestKit.reset() }

    @get:Rule val compose = createAndroidComposeRule<UserActivity>()
    private val ctx get() = compose.activity
    private val server get() = StandInServers.user
    private val idle: () -> Unit = { compose.waitForIdle() }

    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = try { UserTestKit.until(idle) { shown(text) } } catch (e: IllegalStateException) {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { n -> n.fetchSemanticsNodes().indices.forEach { println(n[it].printToString(Int.MAX_VALUE)) } }; throw AssertionError("not shown: $text") }
    private fun tap(text: String) { waitShown(text); compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)[0].performClick(); compose.waitForIdle() }
    private fun login() = UserTestKit.login(ctx, idle)

    @After fun tearDown() = UserTestKit.cleanup(compose.activity)

    // Signed out, the own profile has its two pages and the login card; sign-in goes through the
    // stand-ins and stores the session; the main screen's start (UserService.init) restores it silently; logout
    // from the options clears it.
    @Test fun signInRestoreAndLogout() {
        waitShown(s(R.string.profile_page_profile)); waitShown(s(R.string.profile_page_my_games))
        tap(s(R.string.login_with_google))
        UserTestKit.until(idle) { UserMutables.isLogged.value }
        val token = SessionManager.token!!
        assertEquals(UserTestKit.myId(), AppSettings.getUser(ctx)!!.googleId)
        assertTrue(server.profile(UserTestKit.myId()) != null)

        // Next start with the in-memory session gone: the start signs in again without a screen.
        SessionManager.clear(ctx); UserMutables.setUser(null)
        Robolectric.buildActivity(MainActivityNorvinia::class.java).setup()
        UserTestKit.until(idle) { UserMutables.isLogged.value }
        assertTrue(SessionManager.token != token)
        assertEquals(server.profile(UserTestKit.myId())!!["name"].asString, UserMutables.user.value!!.name)

        SetUsernameDialogController.visible.value = false
        UserOptionsDialogController.show()
        tap(s(R.string.useropts_logout))
        UserTestKit.until(idle) { !UserMutables.isLogged.value }
        assertNull(SessionManager.token); assertNull(UserMutables.user.value); assertNull(LoginWithGoogle.account)
        SessionManager.load(ctx); assertNull(SessionManager.token)
    }

    // The username dialog sends the name; the server's taken/invalid answers are shown, a good one saved.
    @Test fun setUsername() {
        login()
        SetUsernameDialogController.show()
        fun attempt(name: String) {
            UserTestKit.until(idle) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(name); compose.waitForIdle()
            tap(s(R.string.username_save))
        }
        attempt("Ana_Plays")
        waitShown(s(R.string.username_error_taken))
        attempt("tester_1")
        UserTestKit.until(idle) { server.profile(UserTestKit.myId())!!["username"].toString() == "\"tester_1\"" }
        UserTestKit.until(idle) { UserMutables.user.value?.username == "tester_1" }
        assertEquals(s(R.string.username_saved), ShadowToast.getTextOfLatestToast())
    }

    // Another player's profile dialog shows their games; follow and unfollow reach the server.
    @Test fun followFromProfileDialog() {
        login()
        SetUsernameDialogController.visible.value = false
        ViewProfileDialogController.show(UserTestKit.ANA)
        waitShown("ana_plays"); waitShown("Shadow Blade")
        tap(s(R.string.profile_follow_button))
        UserTestKit.until(idle) { server.follows(UserTestKit.myId(), UserTestKit.ANA) }
        tap(s(R.string.profile_following_button))
        UserTestKit.until(idle) { !server.follows(UserTestKit.myId(), UserTestKit.ANA) }
    }

    // The ranking tab shows the countdown and the players by season time; the marquee opens the prizes;
    // a rewarded ad gives a boost whose countdown shows on the profile.
    @Test fun seasonRankingPrizesAndBoost() {
        waitShown(s(R.string.season_ends_in, "").trim()); waitShown("ana_plays"); waitShown("bruno.l")
        tap("PRO 1 MONTH")
        assertTrue(SeasonPrizesDialogController.visible.value)
        waitShown("$10")
        SeasonPrizesDialogController.hide()
        login()
        SetUsernameDialogController.visible.value = false
        tap(s(R.string.boost_badge_1_2x))
        tap(s(R.string.boost_watch_ad))
        UserTestKit.until(idle) { UserMutables.boostDeadlineElapsed.value != null }
        waitShown(s(R.string.boost_remaining, "").trim())
    }

    // A prize the server awarded while the app was closed: right after the next start the bell counts
    // it and the prize-won dialog shows its code.
    @Test fun startShowsUnreadPrize() {
        login()
        val code = server.awardPrize(UserTestKit.myId(), "pro_sub")!!
        Robolectric.buildActivity(MainActivityNorvinia::class.java).setup()
        UserTestKit.until(idle) { UserMutables.unreadNotificationsCount.value == 1 }
        waitShown(code)
    }

    // A valid code activates its plan; a used one is refused with its message.
    @Test fun redeemCode() {
        login()
        SetUsernameDialogController.visible.value = false
        UserOptionsDialogController.show()
        tap(s(R.string.useropts_redeem_subscription))
        fun attempt(code: String) {
            UserTestKit.until(idle) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(code); compose.waitForIdle()
            tap(s(R.string.redeem_dialog_button))
        }
        attempt("USED-0000-DDDD")
        waitShown(s(R.string.redeem_error_used))
        attempt("PLUS-2024-AAAA")
        UserTestKit.until(idle) { SubscriptionCodeManager.activePlanId(ctx) == "sub_plus" && !RedeemSubscriptionDialogController.visible.value }
    }

    // My Games lists an installed game with its play time and its save (matched by the ISO's serial).
    @Test fun myGamesPage() {
        GameInstallManager.getGameList(ctx); GameInstallManager.gameList.clear()
        UserTestKit.iso(File(ctx.filesDir, "games/sky.iso"))
        GameInstallManager.addGame(ctx, GameManager(id = 101, title = "Sky Racer Turbo", gameFileName = "sky.iso").apply { status = 2 })
        PlaytimeStore.update(ctx) { it.byGame[101] = 2 * 3_600_000L }
        val save = File(ctx.getExternalFilesDir(null), "sstates/SLUS-12345 (0A1B2C3D).01.p2s").apply { parentFile!!.mkdirs() }
        ZipOutputStream(save.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("PCSX2 Savestate Version.id")); z.write(byteArrayOf(0, 0, 0x28, 0x9A.toByte())); z.closeEntry()
        }
        tap(s(R.string.profile_page_my_games))
        waitShown("Sky Racer Turbo"); waitShown(formatPlayed(ctx, 2 * 3_600_000L)); waitShown(s(R.string.my_games_last_save))
        GameInstallManager.gameList.clear()
    }
}

// A won prize arrives as a notification: the unread counter shows it, the centre lists it and marks it read.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class UserNotificationsTest {
    private val code: String
    init {
        UserTestKit.reset()
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        SessionManager.load(app); UserTestKit.login(app)
        code = StandInServers.user.awardPrize(UserTestKit.myId(), "plus_sub")!!
        UserService.refreshUnreadNotifications()
        UserTestKit.until { UserMutables.unreadNotificationsCount.value == 1 }
    }

    @get:Rule val compose = createAndroidComposeRule<NotificationsActivity>()

    @After fun tearDown() = UserTestKit.cleanup(compose.activity)

    @Test fun centreListsAndClearsUnread() {
        val idle = { compose.waitForIdle() }
        UserTestKit.until(idle) { compose.onAllNodesWithText(code, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        UserTestKit.until(idle) { UserMutables.unreadNotificationsCount.value == 0 }
        // the server has it as viewed too
        UserMutables.unreadNotificationsCount.value = 5
        UserTestKit.until(idle) { UserService.refreshUnreadNotifications(); Thread.sleep(50); UserMutables.unreadNotificationsCount.value == 0 }
    }
}
