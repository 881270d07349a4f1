package app.norvinia.ps2.settings

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.mymcpp.MyMcManager
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.SettingsActivity
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.settings.cheats.CheatsRepository
import app.norvinia.ps2.start.StandInServers
import com.google.gson.JsonParser
import kr.co.iefriends.pcsx2v2.NativeApp
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The settings jobs as a user runs them: SettingsActivity pages and the in-game SettingsFragment. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init { StandInServers.start() }

    // Effects resume on the main thread as on a device (the test's own interceptor resumes them on the IO thread).
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)

    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun s(id: Int) = ctx.getString(id)
    private var game: Thread? = null

    @After fun tearDown() {
        if (game != null) { NativeApp.shutdown(); game!!.join(5000) }
        NativeAppBridge.useArmSX2 = false
    }

    private fun settings(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { compose.waitForIdle() }

    private fun page(i: Int) {
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performScrollToIndex(i)
        compose.waitForIdle()
    }

    private fun scrollTo(m: SemanticsMatcher) {
        compose.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .filter(hasAnyDescendant(m)).onFirst().performScrollToNode(m)
    }

    /** Brings the row with [text] into view in the shown list (or the open dialog) and taps it. */
    private fun tap(text: String, inDialog: Boolean = false) {
        val m = hasText(text)
        if (inDialog) compose.onNode(m and hasAnyAncestor(isDialog()) and hasClickAction()).apply {
            if (fetchSemanticsNode().let { n -> generateSequence(n.parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config } }) performScrollTo()
        }.performClick()
        else { scrollTo(m); compose.onNode(m and hasClickAction()).performClick() }
        compose.waitForIdle()
    }

    /** The switch of the row titled [text]. */
    private fun toggle(text: String) =
        compose.onNode(isToggleable() and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText(text))), useUnmergedTree = true)

    /** Taps the switch of the row titled [text]. */
    private fun switchIn(text: String) {
        scrollTo(hasText(text))
        toggle(text).performClick()
        compose.waitForIdle()
    }

    private fun defaultProfile() = JsonParser.parseString(
        GamesSettingsStore.read(ctx).get("default").asString).asJsonObject

    private fun startGame(name: String) {
        NativeAppBridge.useArmSX2 = true
        val iso = File(ctx.filesDir, name).apply { writeBytes(ByteArray(4096)) }
        game = Thread { NativeApp.runVMThread(iso.absolutePath) }.apply { start() }
        compose.waitUntil(5000) { NativeApp.isRunning() }
    }

    // From the main toolbar's gear; engine choice with its one-time warning, auto-save, Drive (premium only).
    @Test fun appPage() {
        shadowOf(ctx).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivityNorvinia::class.java).setup().get()
        compose.waitForIdle()
        // The gear is the rightmost button of the toolbar.
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < 200f }.maxBy { it.boundsInRoot.right }
            .let { n -> compose.onNode(SemanticsMatcher("gear") { it.id == n.id }).performClick() }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        val page = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        compose.waitForIdle()

        val engine = s(R.string.settings_emulator_engine)
        tap(engine); tap(s(R.string.settings_engine_armsx2), true)
        assertEquals("armsx2", AppSettings.getEmulatorEngine(ctx))
        tap(engine); tap(s(R.string.settings_engine_default), true)
        compose.onNodeWithText(s(R.string.emulator_switch_warning_title)).assertExists()
        assertEquals("armsx2", AppSettings.getEmulatorEngine(ctx))
        compose.onNode(hasText("OK") and hasClickAction()).performClick(); compose.waitForIdle()
        assertEquals("default", AppSettings.getEmulatorEngine(ctx))
        // Warned once: the next switch back goes straight through.
        tap(engine); tap(s(R.string.settings_engine_armsx2), true)
        tap(engine); tap(s(R.string.settings_engine_default), true)
        compose.onNodeWithText(s(R.string.emulator_switch_warning_title)).assertDoesNotExist()
        assertEquals("default", AppSettings.getEmulatorEngine(ctx))

        assertTrue(AppSettings.isAutoSaveEnabled(ctx))
        switchIn(s(R.string.settings_auto_save))
        assertFalse(AppSettings.isAutoSaveEnabled(ctx))

        switchIn(s(R.string.sync_with_google_drive))
        compose.onNodeWithText(s(R.string.go_premium)).assertExists()
        assertFalse(SharedPreferencesManager.getBoolean(ctx, DriveWork.PREF_ENABLED))

        // Notifications on → tap: the app's notification settings, where the user turns them off.
        val notifications = s(R.string.notifications)
        toggle(notifications).assertIsOn()
        switchIn(notifications)
        val opened = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(page).receiveResult(opened, android.app.Activity.RESULT_OK, null)
        compose.waitForIdle()
        toggle(notifications).assertIsOff()
        // Off, permission given → tap: the same settings, where the user turns them back on.
        switchIn(notifications)
        val again = shadowOf(page).nextStartedActivityForResult.intent
        shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(true)
        shadowOf(page).receiveResult(again, android.app.Activity.RESULT_OK, null)
        compose.waitForIdle()
        toggle(notifications).assertIsOn()
    }

    // An emulation row saves to games_setting.json under "default" and reads back.
    @Test fun emulationPage() {
        settings(); page(2)
        tap(s(R.string.settings_screen_ratio)); tap("FULL", true)
        assertEquals(0, defaultProfile().get("aspectRatio").asInt)
        assertEquals(0, SettingsSaves().apply { setGameFilename(ctx, "default") }.aspectRatio)
    }

    // Pad visibility, opacity and vibration are saved.
    @Test fun controllerPage() {
        settings(); page(1)
        val hide = s(R.string.settings_hide_virtaul_pads)
        val before = SettingsSaves().hideGamepad
        tap(hide)
        assertEquals(!before, defaultProfile().get("hideGamepad").asBoolean)
        tap(s(R.string.settings_vibrate))
        assertFalse(defaultProfile().get("vibrateDials").asBoolean)
        tap(s(R.string.settings_pad_opacity))
        compose.onNode(SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.SetProgress)).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.SetProgress) { it(0.8f) }
        compose.waitForIdle()
        assertEquals(0.8f, CleanPadManager.loadOpacityFor(ctx, "default"), 0.01f)
    }

    // The saves page (memory cards) and the on-screen metrics page open.
    @Test fun savesAndMetricsPages() {
        settings(); page(3)
        compose.onNodeWithText(s(R.string.settings_memcard_files)).assertExists()
        page(4)
        compose.onNodeWithText(s(R.string.settings_group_performance)).assertExists()
    }

    private fun menu(onRestart: () -> Unit = {}, onExit: () -> Unit = {}): SettingsFragment {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        return SettingsFragment.newInstance(true, "game.iso").apply {
            setOnRestartListener(onRestart); setOnExitListener(onExit)
            show(host.supportFragmentManager, "settings")
            compose.waitForIdle()
        }
    }

    // The in-game menu pauses the core; restart and exit close it and resume.
    @Test fun inGameMenu() {
        startGame("game.iso")
        var restarted = false; var exited = false
        menu(onRestart = { restarted = true })
        assertTrue(NativeApp.isPaused())
        compose.onNodeWithText(s(R.string.settings_screen_ratio)).assertExists()
        compose.onNode(hasText(s(R.string.settings_menu_restart)) and hasClickAction()).performClick(); compose.waitForIdle()
        assertTrue(restarted); assertFalse(NativeApp.isPaused())
        menu(onExit = { exited = true })
        assertTrue(NativeApp.isPaused())
        compose.onNode(hasText(s(R.string.settings_menu_exit)) and hasClickAction()).performClick(); compose.waitForIdle()
        assertTrue(exited); assertFalse(NativeApp.isPaused())
    }

    // Paste a .pnach, the pasted cheats are enabled and reach the core; toggle one off; delete one.
    // The menu's cheats page is opened as a user does; its ops are then run as the page runs them (off the
    // UI thread): under the Compose test dispatcher the page's coroutines resume on the IO thread, where
    // its toasts cannot be shown.
    @Test fun cheats() {
        startGame("cheat game.iso")
        val serial = NativeApp.getGameSerial()!!
        menu()
        compose.onNode(hasText(s(R.string.settings_menu_cheats)) and hasClickAction()).performClick(); compose.waitForIdle()
        compose.onNodeWithText(s(R.string.settings_cheats_paste)).assertExists()
        compose.onNodeWithText(serial, substring = true).assertExists()
        val pasted = CheatsRepository.addCodes(ctx, serial,
            "gametitle=Cheat Game\n[Inf HP]\npatch=1,EE,00100000,word,00000001\n[Max Money]\ndescription=rich\npatch=1,EE,00100004,word,0000FFFF\n", "Cheat")
        assertEquals(listOf("Inf HP", "Max Money"), pasted.added)
        CheatsRepository.setEnabled(ctx, serial, pasted.added.toSet())
        assertEquals(2, CheatsRepository.applyToRunningGame(ctx, "cheat game.iso", serial))
        assertEquals(2, NativeApp.reloadPatches())
        CheatsRepository.setEnabled(ctx, serial, setOf("Max Money"))
        assertEquals(1, CheatsRepository.applyToRunningGame(ctx, "cheat game.iso", serial))
        assertTrue(CheatsRepository.remove(ctx, serial, "Max Money"))
        assertEquals(0, CheatsRepository.applyToRunningGame(ctx, "cheat game.iso", serial, listOf("Max Money")))
        assertEquals(listOf("Inf HP"), CheatsRepository.load(ctx, serial)!!.names)
        assertEquals(0, NativeApp.reloadPatches())
    }

    // Create a memory card (8 MB, formatted, never overwritten) and put it in slot 1.
    @Test fun memoryCards() {
        AppSettings.setEmulatorEngine(ctx, "armsx2")
        settings(); page(3)
        tap(s(R.string.settings_memcard_create))
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("MyCard")
        tap(s(R.string.settings_memcard_create_confirm), true)
        val card = File(ctx.getExternalFilesDir("memcards"), "MyCard.ps2")
        compose.waitUntil(5000) { card.isFile }
        assertEquals(8L * 1024 * 1024 / 512 * 528, card.length())
        assertEquals("Sony PS2 Memory Card Format ", String(card.readBytes().copyOf(28), Charsets.US_ASCII))
        val stamp = card.readBytes()
        assertFalse(MyMcManager.createCard(card.absolutePath, 8))
        assertArrayEquals(stamp, card.readBytes())
        tap("Slot 1"); tap("MyCard.ps2", true)
        assertEquals("MyCard.ps2", NativeAppBridge.getMemoryCardSlotFilename(ctx, 1))
    }
}
