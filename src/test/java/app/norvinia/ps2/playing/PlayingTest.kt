/*
 * Boots games end to end under Robolectric and checks what the player meets: settings and
 * on-screen pad layout applied at boot, touch and gamepad input reaching the core, and the
 * autosave to slot 7 with its restore. It also covers loading a chosen or converted save,
 * installing and blacklisting a GPU driver, and storing and sending play time. The top-level
 * helpers build a tiny ISO image and the launch intents, drive the main looper in real time with
 * until and pump, and boot or exit an activity; other test classes reuse them. beforePlaying
 * records the sizes of global listener lists, and afterPlaying shuts both cores down and trims
 * those lists back, because all tests share one JVM.
 */
package app.norvinia.ps2.playing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.view.CleanButtonView
import app.norvinia.pads.DialsConfig
import app.norvinia.pads.PadConfigs
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.ArmSX2V2EmulationActivity
import app.norvinia.ps2.emulation.EmulationActivity
import app.norvinia.ps2.emulation.GpuDriverManager
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.emulation.SaveStateConverter
import app.norvinia.ps2.settings.SettingsFragment
import app.norvinia.ps2.settings.SettingsSaves
import app.norvinia.ps2.start.StandInServers
import app.norvinia.ps2.user.UserTestKit
import app.norvinia.ps2.user.mygames.MyGame
import app.norvinia.ps2.user.mygames.MyGameSave
import app.norvinia.ps2.user.mygames.SaveLauncher
import app.norvinia.ps2.user.playtime.PlaytimeStore
import com.virtualapplications.play.VirtualMachineManager
import kr.co.iefriends.pcsx2v2.NativeApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import app.norvinia.ps2.emulation.NativeApp as DefaultCore

const val GAME = "game.iso"
/**
 * The serial the core is expected to report for the image writeGame builds from its BOOT2 line.
 */
const val SERIAL = "SLUS-12345"

/**
 * Read on each access rather than cached, so it follows the application Robolectric sets up for
 * the current test.
 */
val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** A minimal ISO 9660 image whose SYSTEM.CNF boots SLUS_123.45 (what IsoSerial reads). */
fun writeGame(name: String = GAME): File = File(ctx.filesDir, "games/$name").apply {
    parentFile!!.mkdirs()
    // 20 sectors of 2048 bytes: the volume descriptor is at sector 16, the root directory at 18
    // and the SYSTEM.CNF text at 19.
    val img = ByteArray(20 * 2048)
    // Writes v as four little-endian bytes starting at the given offset.
    fun le32(at: Int, v: Int) { for (i in 0..3) img[at + i] = (v shr (8 * i)).toByte() }
    val pvd = 16 * 2048
    // ISO 9660 primary volume descriptor: type byte 1, then the "CD001" identifier.
    img[pvd] = 1; "CD001".toByteArray().copyInto(img, pvd + 1)
    // The root directory record starts at offset 156 of the descriptor. Its extent (sector 18)
    // goes at +2 and its length (one sector) at +10, and only the little-endian halves of these
    // fields are filled.
    le32(pvd + 156 + 2, 18); le32(pvd + 156 + 10, 2048)
    val cnf = "BOOT2 = cdrom0:\\SLUS_123.45;1\n".toByteArray()
    val dir = 18 * 2048; val name = "SYSTEM.CNF;1".toByteArray()
    // The record length is 33 fixed bytes plus the name plus one padding byte, which is 46 for
    // this 12-byte name. The extent is sector 19 and the data length is the CNF text's size.
    img[dir] = (33 + name.size + 1).toByte(); le32(dir + 2, 19); le32(dir + 10, cnf.size)
    // The name length goes at byte 32 of the record and the name itself starts at byte 33.
    img[dir + 32] = name.size.toByte(); name.copyInto(img, dir + 33)
    cnf.copyInto(img, 19 * 2048)
    writeBytes(img)
}

/** Runs the main looper until [cond] holds (the boot timer, IO polls and the core run in real time). */
fun until(what: String, ms: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        // The check runs before each wait. A condition that already holds returns at once, and a
        // timeout throws IllegalStateException naming what was awaited.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Advances main-looper tasks by 50 ms of scheduler time, then sleeps 10 ms so background
        // threads, which run on the wall clock, can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Lets real-time polls (the restore's 500 ms poll) come round. */
fun pump(ms: Long) { val end = System.currentTimeMillis() + ms; until("$ms ms") { System.currentTimeMillis() > end } }

/** The intent GameLauncher.launch builds for the ARMSX2 engine. */
fun gameIntent(autoSave: Boolean, gpuDriver: String = "", gameId: Int = 42) =
    Intent(ctx, ArmSX2V2EmulationActivity::class.java)
        .putExtra("gameFileName", GAME).putExtra("gameId", gameId).putExtra("gameTitle", "Game")
        .putExtra("autoSave", autoSave).putExtra("gpuDriver", gpuDriver)

/** The intent SaveLauncher.launch starts from My Games. */
fun saveLauncherIntent(save: MyGameSave, emu: Int = 1): Intent {
    // SaveLauncher.launch gets a fresh host activity. The intent it starts is returned unstarted,
    // for boot to use.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    SaveLauncher.launch(host, MyGame(42, "Game", GAME, emu, true, null, 0, listOf(save), 0), save)
    until("the launch after the ad") { shadowOf(host).peekNextStartedActivity() != null }
    return shadowOf(host).nextStartedActivity
}

/**
 * Builds and sets up the activity class named in the intent's component, then waits for running.
 * The default check is the ARMSX2 core running with a positive frame rate, so callers booting the
 * default core must pass their own check.
 */
fun <A : Activity> boot(intent: Intent, running: () -> Boolean = { NativeApp.isRunning() && NativeApp.getFPS() > 0f }): ActivityController<A> {
    @Suppress("UNCHECKED_CAST")
    val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup()
    until("the game to run", cond = running)
    return c
}

/** Back pressed: waits for the activity to finish (after its autosave), then tears it down. */
@Suppress("DEPRECATION")
fun exit(c: ActivityController<out Activity>) {
    // Finishing is awaited before pause, stop and destroy, so the activity's own exit work runs
    // first.
    c.get().onBackPressed()
    until("exit") { c.get().isFinishing }
    c.pause().stop().destroy()
    // Both cores are checked, so one helper serves activities of either engine.
    until("the core to stop") { !NativeApp.isRunning() && !DefaultCore.isRunning() }
}

/**
 * Recursively lists every .p2s file under dir, which defaults to the external sstates folder.
 */
fun slotFiles(dir: File = File(ctx.getExternalFilesDir(null), "sstates")) =
    dir.walkTopDown().filter { it.isFile && it.name.endsWith(".p2s") }.toList()

/** Global listener lists the activities add to; trimmed back after each test (one JVM for all tests). */
private val listenerLists: List<MutableList<*>>
    get() = listOf(SettingsSaves.onSettingsChanged, CleanPadManager.onChangedListener,
        CleanPadManager.hideGamepadListener, CleanPadManager.settingsButtonOpacityListener,
        SettingsFragment.hideGamepadListener).map { it as MutableList<*> }
/**
 * Sizes captured by beforePlaying. While the list is empty, the zip in afterPlaying pairs nothing
 * and no list is trimmed.
 */
private var listenerSizes = emptyList<Int>()

fun beforePlaying() { listenerSizes = listenerLists.map { it.size } }

fun afterPlaying() {
    // Both cores are shut down whether or not the test started them.
    NativeApp.shutdown(); DefaultCore.shutdown()
    until("the cores to stop", 5_000) { !NativeApp.isRunning() && !DefaultCore.isRunning() }
    // Each list is cut back to its recorded size by removing from the end. That drops the
    // listeners added during the test, as long as none present earlier were removed.
    listenerLists.zip(listenerSizes).forEach { (l, n) -> while (l.size > n) l.removeAt(l.size - 1) }
    // Engine flags are cleared so the next test starts with no engine chosen.
    NativeAppBridge.useArmSX2 = false; NativeAppBridge.engineKnown = false
}

/**
 * Depth-first search of the view tree for the first CleanButtonView with the given keyCode;
 * returns null if there is none.
 */
fun View.button(code: Int): CleanButtonView? =
    if (this is CleanButtonView && keyCode == code) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).button(code) } }

/**
 * A key event from the given device id with SOURCE_GAMEPAD; the remaining fields are zero.
 */
fun gamepadKey(action: Int, code: Int, device: Int) =
    KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)

@RunWith(RobolectricTestRunner::class)
class PlayingTest {
    init { StandInServers.start() }

    // Every test also gets a fresh game image at games/game.iso.
    @Before fun setUp() { beforePlaying(); writeGame() }
    @After fun tearDown() = afterPlaying()

    @Test
    fun gameBootsWithItsSettingsAndPadInputReachesTheCore() {
        // aspectRatio 3 is saved for this game and expected back from the core as setAspectRatio.
        SettingsSaves().apply { currentGameFilename = GAME; aspectRatio = 3 }.saveSettings(ctx)
        // Settings (no game) hides the D-pad and saves a bigger left stick, under "default".
        DialsConfig.CROSS.visible = false; DialsConfig.LEFT_STICK.size = 0.2f
        PadConfigs.saveDialsPositions(ctx, "default")
        // The save file named in MyGameSave does not exist, and the game still boots.
        val c = boot<ArmSX2V2EmulationActivity>(saveLauncherIntent(MyGameSave(1, File("none.p2s"), true, 0)))
        assertEquals(SERIAL, NativeApp.getGameSerial())
        assertEquals(3, NativeApp.getOption("setAspectRatio"))
        // Runtime options arrive after boot, so the appearance of setFrameSkip is taken as the
        // sign they were applied.
        until("runtime settings") { NativeApp.getOption("setFrameSkip") != null }
        val screen = c.get().window.decorView
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cross)!!.visibility)
        // Stick size is a fraction of the screen width, so 0.2 gives 0.2 × widthPixels.
        assertEquals((0.2f * screen.resources.displayMetrics.widthPixels).toInt(), screen.findViewById<View>(R.id.left_stick)!!.width)

        for (code in listOf(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A)) { // L1 and ✕
            val b = screen.button(code)!!
            // Touches at (5, 5) in the button's own coordinates. Down adds the key to pad 0's
            // pressed set and up removes it.
            b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            assertTrue(code in NativeApp.getPressedKeys(0))
            b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
            assertFalse(code in NativeApp.getPressedKeys(0))
        }
        // DialsConfig values outlive the test, so the layout changed above is put back here.
        DialsConfig.CROSS.visible = true; DialsConfig.LEFT_STICK.size = DialsConfig.LEFT_STICK.defaultSize

        // A gamepad from device 5 with no player 2 set drives pad 0.
        c.get().dispatchKeyEvent(gamepadKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 5))
        assertTrue(KeyEvent.KEYCODE_BUTTON_X in NativeApp.getPressedKeys(0))
        exit(c)
    }

    @Test
    fun bootToBiosRunsWithoutGameOrAutosave() {
        val c = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = true).putExtra("bootToBios", true))
        assertEquals("BIOS", NativeApp.getPauseGameTitle())
        assertEquals("", NativeApp.getGameSerial())
        exit(c)
        // Even with autoSave true, leaving the BIOS writes no slot file.
        assertTrue(slotFiles().isEmpty())
    }

    @Test
    fun exitAutosavesSlot7_nextBootRestoresIt_andAChosenSaveLoads() {
        val a = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = true))
        pump(1_000) // the restore finds no slot 7 yet; until then exit does not save over it
        exit(a)
        val auto = slotFiles().single()
        // The autosave file name ends in .07.p2s, which marks slot 7.
        assertTrue(auto.name.endsWith(".07.p2s"))

        val c = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = true))
        // The second boot loads that same file without being asked.
        until("the autosave restore") { NativeApp.getLastLoadedState() == auto.path }
        assertTrue(NativeAppBridge.saveStateToSlot(2))
        // Torn down directly rather than with exit, so the slot 2 file is then picked by its .02
        // suffix.
        c.pause().stop().destroy()
        until("the core to stop") { !NativeApp.isRunning() }
        val chosen = slotFiles().single { it.name.endsWith(".02.p2s") }

        val d = boot<ArmSX2V2EmulationActivity>(saveLauncherIntent(MyGameSave(2, chosen, true, 0)))
        // The toast is the signal that the chosen save has loaded; the path check then confirms
        // which file it was.
        until("the chosen save") { ShadowToast.showedToast(ctx.getString(R.string.my_games_save_loaded)) }
        assertEquals(chosen.path, NativeApp.getLastLoadedState())
        exit(d)
    }

    @Test
    fun driverFromAssetsIsInstalledAndApplied_aFailedSessionBlacklistsIt() {
        ShadowBuild.setModel("PLACEHOLDER-MODEL")
        ctx.applicationInfo.nativeLibraryDir = File(ctx.filesDir, "lib").path // null under Robolectric
        // extraFor gives the driver name to pass in the intent. It returns an empty string once
        // the driver is blacklisted, as checked at the end.
        val driver = GpuDriverManager.extraFor(ctx)
        assertEquals("placeholder", driver)
        boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = false, gpuDriver = driver))
        until("the driver status") { ShadowToast.showedToast(ctx.getString(R.string.gpu_drivers_on)) }
        // The driver library is installed under filesDir/drivers/<name>/.
        assertTrue(File(ctx.filesDir, "drivers/placeholder/libvulkan_placeholder.so").length() > 0)
        assertEquals("Vulkan", NativeApp.getOption("renderer"))
        assertTrue(NativeApp.getCustomVulkanDriverStatus()!!.startsWith("ok:"))

        // The process dies before the session is stable: the next boot blames the driver.
        NativeApp.shutdown()
        until("the core to stop") { !NativeApp.isRunning() }
        // This boot shows the failure toast, and after it neither extraFor nor compatibility names
        // the driver.
        val c = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = false, gpuDriver = driver))
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.gpu_driver_failed)))
        assertEquals("", GpuDriverManager.extraFor(ctx))
        assertNull(GpuDriverManager.compatibility(ctx).driver)
        exit(c)
    }

    @Test
    fun defaultEngineGameSavesAndItsConvertedSaveLoadsOnArmSX2() {
        // With the engine set to default, launchGame starts EmulationActivity rather than the
        // ARMSX2 activity.
        AppSettings.setEmulatorEngine(ctx, "default")
        assertFalse(AppSettings.isArmSX2Engine(AppSettings.getEmulatorEngine(ctx)))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        VirtualMachineManager.launchGame(host, File(ctx.filesDir, "games/$GAME").path, null)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(EmulationActivity::class.java.name, started.component!!.className)
        // The default core needs its own running check, since boot's default watches the ARMSX2
        // core.
        val e = boot<EmulationActivity>(started) { DefaultCore.isRunning() && DefaultCore.getFPS() > 0f }
        pump(1_000) // the autosave restore finds nothing first
        exit(e)

        val saved = slotFiles().single()
        // The default engine's file is not advanced, so ARMSX2 loads the converted copy written
        // next to it.
        assertEquals(false, NativeAppBridge.saveFileIsAdvanced(saved))
        val converted = File(saved.parentFile, "converted.p2s")
        assertEquals(SaveStateConverter.ConversionResult.Success, SaveStateConverter.convert(saved, converted))

        val c = boot<ArmSX2V2EmulationActivity>(saveLauncherIntent(MyGameSave(7, converted, false, 0)))
        until("the converted save") { NativeApp.getLastLoadedState() == converted.path }
        exit(c)
    }

    /** A signed-in player's session is stored, and the next start of the app sends it to the user server. */
    @Test
    fun playTimeIsStoredAfterASession_andSentAtTheNextStart() {
        // reset then login gives a signed-in player known to the user server.
        UserTestKit.reset(); UserTestKit.login(ctx)
        val c = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = false, gameId = 77))
        // Two minutes pass on the main looper's clock, and the stored time is then expected to be
        // at least 120000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        exit(c)
        val stored = PlaytimeStore.update(ctx) { it.byGame[77] }
        assertNotNull(stored)
        assertTrue("stored $stored ms", stored!! >= 120_000)

        // Starting the main activity sends the stored play time to the user server.
        Robolectric.buildActivity(MainActivityNorvinia::class.java).setup()
        val server = StandInServers.user; val me = UserTestKit.myId()
        until("the play time on the user server") { server.seasonTime(me) >= 120_000 && (server.games(me)[77] ?: 0) >= 120_000 }
        // Taken off the device once the server has it: the next start sends it no second time.
        until("nothing left to send") { PlaytimeStore.update(ctx) { it.byGame[77] } == null }
        Robolectric.buildActivity(MainActivityNorvinia::class.java).setup()
        pump(1_000)
        // A second start with nothing stored leaves the server's total for game 77 unchanged.
        assertEquals(stored, server.games(me)[77])
        UserTestKit.cleanup(ctx)
    }
}
