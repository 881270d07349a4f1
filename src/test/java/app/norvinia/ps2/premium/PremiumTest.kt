package app.norvinia.ps2.premium

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norvinia.cleanpad.EditControllerDialogFragment
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.ArmSX2V2EmulationActivity
import app.norvinia.ps2.norvinia.AdsControllerViewModel
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.NewDownloadSystem
import app.norvinia.ps2.norvinia.PremiumManager
import app.norvinia.ps2.norvinia.SettingsActivity
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.SubscriptionCodeManager
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.norvinia.removeAdsV2.Plan
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity
import app.norvinia.ps2.playing.GAME
import app.norvinia.ps2.playing.boot
import app.norvinia.ps2.playing.exit
import app.norvinia.ps2.playing.gameIntent
import app.norvinia.ps2.playing.writeGame
import app.norvinia.ps2.settings.SettingsFragment
import app.norvinia.ps2.settings.SettingsSaves
import app.norvinia.ps2.start.StandInServers
import app.norvinia.ps2.start.newAppProcess
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.UserTestKit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.signin.GoogleSignInStandIn
import java.io.File

/** The subscription screen and premium status, the Drive backup, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class PremiumTest {
    init {
        StandInServers.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val drive get() = StandInServers.drive

    @Before
    fun reset() {
        BillingStandIn.reset()
        System.clearProperty(EMAIL)
        UserService.logout(ctx)
        AppSettings.setUser(ctx, User())
        // each test is a new run of the app: the pad editor's Drive upload is set up again with this test's app
        newAppProcess()
        PremiumManager.refresh(ctx)
        idle()
        assertFalse(PremiumManager.isPremiumNow())
    }

    @After
    fun cleanUp() {
        BillingStandIn.reset()
        System.clearProperty(EMAIL)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { idle(); condition() }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performClick()

    private fun subscriptionScreen(planId: Int?) = ActivityScenario.launch<SubscriptionActivity>(
        Intent(ctx, SubscriptionActivity::class.java).apply { planId?.let { putExtra("plan_id", it) } }
    )

    /** The stand-in's account owns [productId] (a paid purchase made elsewhere). */
    private fun own(productId: String): Purchase {
        BillingStandIn.paid = true
        return BillingStandIn.buy(productId, null)
    }

    private fun ownedPurchases(): List<Purchase> {
        var owned: List<Purchase>? = null
        val client = BillingClient.newBuilder(ctx).setListener { _, _ -> }.build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                ) { _, p -> owned = p }
            }

            override fun onBillingServiceDisconnected() {}
        })
        idle()
        return owned!!
    }

    // The screen opened with plan_id 2 (download cool-down dialog) lists the plans, asks for a
    // sign-in before buying, and the unpaid stand-in leaves the user without premium.
    @Test
    fun subscriptionScreenAsksSignInAndPurchaseStaysUnpaid() {
        subscriptionScreen(2).use {
            waitFor { shown("SUBSCRIBE PREMIUM") }
            for (text in listOf("PLUS", "PRO", "PREMIUM", "1.99", "4.99", "9.99")) assertTrue(text, shown(text))
            assertTrue(shown("Login with google"))

            tap("SUBSCRIBE PREMIUM") // no Google account on the device: the sign-in fails
            waitFor { ShadowToast.getTextOfLatestToast() == "Error login with google" }
            assertFalse(LoginWithGoogle.isLogged())

            System.setProperty(EMAIL, "free.player@example.com")
            tap("SUBSCRIBE PREMIUM")
            waitFor { shown("free.player") } // signed in: the footer shows the account
            idle()
            assertTrue(LoginWithGoogle.isLogged())
            assertTrue(shown("SUBSCRIBE PREMIUM"))
            assertFalse(shown("Subscription activated"))
            assertFalse(PremiumManager.isPremiumNow())
            assertTrue(AdsControllerViewModel.CAN_SHOW_ADS.value)
            assertTrue(ownedPurchases().isEmpty())
        }
    }

    // With the stand-in paying (test only), buying from the screen opened by the home menu
    // turns premium on for the rest of the app.
    @Test
    fun paidPurchaseTurnsPremiumOnAcrossTheApp() {
        System.setProperty(EMAIL, "buyer@example.com")
        BillingStandIn.paid = true
        SharedPreferencesManager.setLong(ctx, "LAST_DOWNLOAD_TIME_KEY", System.currentTimeMillis())
        assertFalse(NewDownloadSystem.canDownloadGameNow(ctx).first)
        subscriptionScreen(null).use {
            waitFor { shown("SUBSCRIBE PRO") } // RECOMMENDED_PLAN preselected
            tap("SUBSCRIBE PRO")
            waitFor { shown("Subscription activated") && AppSettings.getUser(ctx)?.planId == "sub_pro" }
            assertTrue(PremiumManager.isPremiumNow())
            assertTrue(PremiumManager.isPremium().value)
            assertFalse(AdsControllerViewModel.CAN_SHOW_ADS.value)
            assertEquals(Plan.PRO, AppSettings.getUser(ctx)!!.myPlan())
            assertTrue(NewDownloadSystem.canDownloadGameNow(ctx).first)
            val bought = ownedPurchases().single()
            assertEquals(listOf("sub_pro"), bought.products)
            assertTrue(bought.isAcknowledged)
        }
    }

    // A PRO subscriber signs in and switches Drive on in Settings, then "sync" sends the save
    // state and games_setting.json and takes the newer gamepad_positions.json from Drive.
    @Test
    fun driveSyncUploadsSavesAndDownloadsNewerSettings() {
        System.setProperty(EMAIL, "drive.user@example.com")
        own("sub_pro")
        val now = System.currentTimeMillis() / 1000 * 1000
        val save = File(ctx.getExternalFilesDir(null), "sstates/SLUS_${now}.p2s")
        save.parentFile!!.mkdirs()
        save.writeText("save state")
        File(ctx.filesDir, "games_setting.json").writeText("""{"default":{"fps":60}}""")
        drive.put("games_setting.json", "{}".toByteArray(), 1_000L)
        val pads = File(ctx.filesDir, "gamepad_positions.json").apply { writeText("{}"); setLastModified(now - 7_200_000) }
        val newPads = """{"default":{"PADS_OPACITY":0.5}}"""
        drive.put("gamepad_positions.json", newPads.toByteArray(), now - 3_600_000)

        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            waitFor { shown("Settings grp google account") }
            tap("Settings grp google account")
            waitFor { PremiumManager.isPremiumNow() && AppSettings.getUser(ctx)?.planId == "sub_pro" }
            tap("Sync with google drive")
            waitFor { DriveWork.enabled && shown("files", substring = true) }
            assertTrue(SharedPreferencesManager.getBoolean(ctx, DriveWork.PREF_ENABLED))
            compose.onNode(hasClickAction() and !isToggleable() and hasAnySibling(hasText("Sync with google drive")), true)
                .performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Succes sync" }
            assertEquals("save state", drive.read("sstates/${save.name}")?.decodeToString())
            assertEquals("""{"default":{"fps":60}}""", drive.read("games_setting.json")?.decodeToString())
            assertEquals(newPads, pads.readText())
            assertEquals(now - 3_600_000, pads.lastModified())
            assertTrue(SharedPreferencesManager.getLong(ctx, DriveWork.PREF_LAST_SYNC) > 0)
            waitFor { shown("Last sync:", substring = true) }
            scenario.onActivity { assertFalse(it.driveWork.syncing) }
        }

        // The next run, a day after that sync: Drive access given before is given again and the start's backup runs
        // and is stored as the last sync; the run after it, on the same day, has no backup. Before Settings is
        // opened, the pad editor's save in a game goes to Drive.
        fun syncsDone() = ShadowLog.getLogsForTag(DriveWork.TAG).count { it.msg.startsWith("========== SYNC OK") }
        val syncs = syncsDone()
        val dayAgo = System.currentTimeMillis() - 24 * 3_600_000L
        SharedPreferencesManager.setLong(ctx, DriveWork.PREF_LAST_SYNC, dayAgo)
        newAppProcess()
        ActivityScenario.launch(MainActivityNorvinia::class.java).close()
        waitFor { syncsDone() > syncs && SharedPreferencesManager.getLong(ctx, DriveWork.PREF_LAST_SYNC) > dayAgo }
        newAppProcess()
        ActivityScenario.launch(MainActivityNorvinia::class.java).close()
        val padsOnDrive = drive.modifiedTimes()["gamepad_positions.json"]
        writeGame()
        val game = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = false))
        EditControllerDialogFragment.newInstance("default").apply {
            showNow(game.get().supportFragmentManager, "editController")
            requireView().findViewById<View>(R.id.save_edit)!!.performClick()
        }
        waitFor { drive.modifiedTimes()["gamepad_positions.json"] != padsOnDrive }
        assertArrayEquals(pads.readBytes(), drive.read("gamepad_positions.json"))
        exit(game)
        // Settings shows the switch on with the totals; one tap turns sync off.
        ActivityScenario.launch(SettingsActivity::class.java).use {
            waitFor { DriveWork.enabled && shown("${drive.modifiedTimes().size} files", substring = true) }
            compose.onNode(isToggleable() and hasAnySibling(hasText("Sync with google drive")), true).assertIsOn()
            tap("Sync with google drive")
            waitFor { !DriveWork.enabled }
            assertFalse(SharedPreferencesManager.getBoolean(ctx, DriveWork.PREF_ENABLED))
        }

        // A run with sync off: no backup, yet the Drive row counts Drive's files.
        newAppProcess()
        ActivityScenario.launch(MainActivityNorvinia::class.java).close()
        ActivityScenario.launch(SettingsActivity::class.java).use {
            waitFor { shown("${drive.modifiedTimes().size} files", substring = true) }
            assertEquals(syncs + 1, syncsDone())
        }
    }

    // From the start, premium by a redeemed code, Drive on: the pad editor's save uploads
    // gamepad_positions.json, a state saved from the game's menu puts its slot on Drive and a sync
    // shows Drive's file count; Drive off: a settings change uploads nothing.
    @Test
    fun driveFollowsPadsSavesAndTheSwitch() {
        System.setProperty(EMAIL, "code.user@example.com")
        UserTestKit.login(ctx)
        // the login's own follow-up answers (the code subscription's status) come first, as for a user
        repeat(20) { Thread.sleep(50); idle() }
        SubscriptionCodeManager.redeem(ctx, "PROX-2024-BBBB") {}
        waitFor { PremiumManager.isPremiumNow() && AppSettings.getUser(ctx)?.planId == "sub_pro" }
        ActivityScenario.launch(MainActivityNorvinia::class.java).close()
        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            waitFor { shown("Settings grp google account") }
            tap("Settings grp google account")
            tap("Sync with google drive")
            waitFor { DriveWork.enabled && shown("files", substring = true) }
            val before = drive.modifiedTimes()
            scenario.onActivity {
                val editor = EditControllerDialogFragment.newInstance("default")
                editor.showNow(it.supportFragmentManager, "editController")
                editor.requireView().findViewById<View>(R.id.save_edit)!!.performClick()
            }
            waitFor { drive.modifiedTimes()["gamepad_positions.json"] != before["gamepad_positions.json"] }

            writeGame()
            val game = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = false))
            SettingsFragment.newInstance(false, GAME).showNow(game.get().supportFragmentManager, "settings")
            compose.onNode(hasText("Settings menu saves") and hasClickAction()).performClick()
            compose.onAllNodes(hasText("Settings grp save") and hasClickAction())[0].performClick()
            waitFor { (drive.modifiedTimes().keys - before.keys).any { it.startsWith("sstates/") } }
            exit(game)

            compose.onNode(hasClickAction() and !isToggleable() and hasAnySibling(hasText("Sync with google drive")), true)
                .performClick()
            waitFor { shown("${drive.modifiedTimes().size} files", substring = true) }

            tap("Sync with google drive")
            waitFor { !DriveWork.enabled }
            val uploaded = drive.modifiedTimes()
            SettingsSaves().apply { hideGamepad = !hideGamepad }.saveSettings(ctx)
            Thread.sleep(500)
            assertEquals(uploaded, drive.modifiedTimes())
        }
    }

    // Rule: Drive is for PRO and PREMIUM only; others get the upsell (which opens the PRO plan),
    // and a stored "Drive on" of a user who lost the plan is switched off.
    @Test
    fun driveIsGatedByProOrPremium() {
        SharedPreferencesManager.setBoolean(ctx, DriveWork.PREF_ENABLED, true)
        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            waitFor { shown("Sync with google drive") }
            assertFalse(SharedPreferencesManager.getBoolean(ctx, DriveWork.PREF_ENABLED))
            assertFalse(DriveWork.enabled)

            tap("Sync with google drive")
            waitFor { shown("Go premium") }
            tap("SUBSCRIBE")
            scenario.onActivity {
                val next = shadowOf(it).nextStartedActivity
                assertEquals(SubscriptionActivity::class.java.name, next.component?.className)
                assertEquals(1, next.getIntExtra("plan_id", -1))
            }
            waitFor { !shown("Go premium") }

            own("sub_plus") // premium, but PLUS has no cloud saves
            PremiumManager.refresh(ctx)
            waitFor { PremiumManager.isPremiumNow() && AppSettings.getUser(ctx)?.planId == "sub_plus" }
            tap("Sync with google drive")
            waitFor { shown("Go premium") }
            assertFalse(DriveWork.enabled)
            scenario.onActivity { assertFalse(it.driveWork.ready) }
        }
    }

    // Rule: the plan comes from the purchased product id, both for the screen and for the stored
    // user; a subscription no longer owned turns premium off.
    @Test
    fun planFollowsThePurchasedProduct() {
        for ((id, plan) in listOf("sub_plus" to Plan.PlUS, "sub_pro" to Plan.PRO, "sub_premium" to Plan.PREMIUM)) {
            BillingStandIn.reset()
            assertEquals(plan, Utils.getPlanFromPurchase(own(id)))
            PremiumManager.refresh(ctx)
            idle()
            val user = AppSettings.getUser(ctx)!!
            assertEquals(id, user.planId)
            assertEquals(plan, user.myPlan())
            assertTrue(PremiumManager.isPremiumNow())
        }
        BillingStandIn.reset()
        PremiumManager.refresh(ctx)
        idle()
        assertFalse(PremiumManager.isPremiumNow())
        assertNull(AppSettings.getUser(ctx)!!.myPlan())
        assertTrue(AdsControllerViewModel.CAN_SHOW_ADS.value)
    }

    // Rule: a sync moves each file from the newer side only, leaves equal ones, skips empty or
    // escaping save states on Drive, and a second sync moves nothing.
    @Test
    fun syncTakesTheNewerSide() {
        System.setProperty(EMAIL, "rules@example.com")
        // The client asks for a token on each request, so one built before the account's token could be had works.
        val work = DriveWork()
        work.setupDriveClient(ctx, "rules@example.com")
        GoogleSignInStandIn.signIn(ctx) {}
        idle()
        val t = System.currentTimeMillis() / 1000 * 1000
        val dir = File(ctx.getExternalFilesDir(null), "sstates").apply { mkdirs() }
        fun local(name: String, text: String, time: Long) = File(dir, name).apply { writeText(text); setLastModified(time) }
        val newerHere = local("a$t.p2s", "local a", t)
        drive.put("sstates/a$t.p2s", "drive a".toByteArray(), t - 60_000)
        val newerThere = local("b$t.p2s", "local b", t - 60_000)
        drive.put("sstates/b$t.p2s", "drive b".toByteArray(), t)
        val same = local("c$t.p2s", "local c", t)
        drive.put("sstates/c$t.p2s", "drive c".toByteArray(), t)
        drive.put("sstates/d$t.p2s", ByteArray(0), t)
        drive.put("sstates/../e$t.p2s", "escape".toByteArray(), t)

        fun sync(): Boolean {
            val job = CoroutineScope(Dispatchers.IO).async { work.runSync(ctx) }
            waitFor { job.isCompleted }
            return runBlocking { job.await() }
        }
        assertTrue(sync())
        assertEquals("local a", drive.read("sstates/a$t.p2s")?.decodeToString())
        assertEquals("drive b", newerThere.readText())
        assertEquals(t, newerThere.lastModified())
        assertEquals("local c", same.readText())
        assertEquals("drive c", drive.read("sstates/c$t.p2s")?.decodeToString())
        assertFalse(File(dir, "d$t.p2s").exists())
        assertFalse(File(dir.parentFile, "e$t.p2s").exists())

        val times = drive.modifiedTimes()
        assertEquals(t, times["sstates/a$t.p2s"])
        assertTrue(sync())
        assertEquals(times, drive.modifiedTimes())
        assertArrayEquals("local a".toByteArray(), newerHere.readBytes())
    }

    private companion object {
        const val EMAIL = "norvinia.signin.email"
    }
}
