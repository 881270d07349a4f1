/*
 * Checks the input and save-state rules for ARMSX2 play under Robolectric: how the stick
 * dispatcher turns a stick position into key presses with a strength, how a second controller
 * reaches the second pad only once two-gamepad mode is on, and how save states from the default
 * core are converted and told apart from the advanced engine's. Each test runs between
 * beforePlaying and afterPlaying from the same package. Those shut both cores down and trim the
 * global listener lists, and the helpers writeGame, boot, until and gamepadKey come from there
 * too.
 */
package app.norvinia.ps2.playing

import android.view.KeyEvent
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.core.StickState
import app.norvinia.cleanpad.input.InputDispatcher
import app.norvinia.ps2.emulation.ArmSX2V2EmulationActivity
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.emulation.SaveStateConverter
import app.norvinia.ps2.settings.SettingsSaves
import app.norvinia.ps2.start.StandInServers
import kr.co.iefriends.pcsx2v2.NativeApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import app.norvinia.ps2.emulation.NativeApp as DefaultCore

@RunWith(RobolectricTestRunner::class)
class PlayingRulesTest {
    /**
     * The servers are started in the constructor. JUnit 4 builds one instance per test method, so
     * this runs before every setUp.
     */
    init { StandInServers.start() }

    @Before fun setUp() = beforePlaying()
    @After fun tearDown() = afterPlaying()

    @Test
    fun stickSendsEightWayKeysWithStrength() {
        // Each dispatcher call is recorded as [pad, key, value, pressed], so whole groups of calls
        // can be compared as sets, in any order.
        val sent = mutableListOf<List<Any>>()
        val d = InputDispatcher { pad, key, value, pressed -> sent += listOf(pad, key, value, pressed) }
        d.dispatchLeftStick(StickState(0.6f, -0.8f, true), 0) // up-right diagonal
        // The value is the axis magnitude scaled by 32766. Here 0.6 gives (0.6 × 32766).toInt() on
        // key 111 and 0.8 gives the same scaling on key 110, both on pad 0.
        assertEquals(setOf(listOf(0, 111, (0.6f * 32766f).toInt(), true), listOf(0, 110, (0.8f * 32766f).toInt(), true)), sent.toSet())
        sent.clear()
        d.dispatchLeftStick(StickState(0.02f, 1.4f, true), 0) // down, inside the dead zone on x, capped at 1
        // x at 0.02 releases keys 110 and 111 with value 0, and y at 1.4 is sent as 32766, the
        // same as a full deflection of 1.
        assertEquals(setOf(listOf(0, 110, 0, false), listOf(0, 111, 0, false), listOf(0, 112, 32766, true)), sent.toSet())
        sent.clear()
        d.dispatchLeftStick(StickState(0f, 1f, false), 0) // finger lifted
        // Only one release is expected, for key 112, the key the previous call left pressed. This
        // one is compared as a list, so no other call may appear.
        assertEquals(listOf(listOf(0, 112, 0, false)), sent)
        sent.clear()
        // Both axes at full magnitude press two keys on pad 1 at 32766. With invertY set, the
        // expected keys are 123 and 122.
        d.dispatchRightStick(StickState(-1f, -1f, true), 1, invertX = false, invertY = true) // player 2, Y inverted
        assertEquals(setOf(listOf(1, 123, 32766, true), listOf(1, 122, 32766, true)), sent.toSet())
    }

    @Test
    fun player2ControllerGoesToPort2OnlyWithTwoGamepadsOn() {
        writeGame()
        val c = boot<ArmSX2V2EmulationActivity>(gameIntent(autoSave = false))
        // cleanPadManager is private in the activity, so it is read by reflection. Renaming that
        // field breaks this test at run time, not at compile time.
        val manager = ArmSX2V2EmulationActivity::class.java.getDeclaredField("cleanPadManager")
            .apply { isAccessible = true }.get(c.get()) as CleanPadManager
        manager.setPlayer2DeviceId(6)
        // Each press is a key-down only and nothing is released, so every key stays in the pressed
        // sets checked below.
        fun press(code: Int, device: Int) = c.get().dispatchKeyEvent(gamepadKey(KeyEvent.ACTION_DOWN, code, device))

        press(KeyEvent.KEYCODE_BUTTON_A, 6) // two gamepads off: player 2 still drives pad 1
        assertTrue(KeyEvent.KEYCODE_BUTTON_A in NativeApp.getPressedKeys(0))
        // The mode is switched through the settings-changed notification while the game runs,
        // without rebooting the activity.
        SettingsSaves.notifySettingsChanged(SettingsSaves().apply { enable2Gamepads = true })
        press(KeyEvent.KEYCODE_BUTTON_B, 6)
        press(KeyEvent.KEYCODE_BUTTON_Y, 5) // any other controller stays on pad 1
        // Pad index 1 holds only B. So Y from device 5 went to index 0, and A, sent from device 6
        // before the switch, also stayed on index 0.
        assertEquals(setOf(KeyEvent.KEYCODE_BUTTON_B), NativeApp.getPressedKeys(1).keys)
        assertTrue(KeyEvent.KEYCODE_BUTTON_Y in NativeApp.getPressedKeys(0))
        // Torn down directly rather than with exit; afterPlaying then shuts the core down.
        c.pause().stop().destroy()
    }

    /** Starts [run] on a VM thread with the game, runs [whileRunning], then shuts the core down. */
    private fun <T> withGame(run: (String) -> Unit, running: () -> Boolean, stop: () -> Unit, whileRunning: () -> T): T {
        // writeGame returns the image file, and its path is what run receives on the new thread.
        val iso = writeGame().path
        val t = thread { run(iso) }
        // Waits until running reports true, or fails the test after until's 15 second limit.
        until("the core") { running() }
        // The block's result is kept, then stop is called and the VM thread is joined. The core
        // has therefore left run before the caller uses the result.
        return whileRunning().also { stop(); t.join() }
    }

    /**
     * Writes each name/bytes pair as an entry with ZipOutputStream's default deflate method, and
     * returns the same file.
     */
    private fun zip(file: File, vararg entries: Pair<String, ByteArray>) = file.apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }

    /**
     * Finds the first offset where tag, zero-padded to 32 bytes, appears in data, then reads n
     * little-endian ints starting skip bytes past those 32 bytes. For example, "Cycles" with skip
     * 0 and n 6 reads the 24 bytes right after the tag. If the tag is absent, first throws and the
     * test fails.
     */
    private fun ints(data: ByteArray, tag: String, skip: Int, n: Int): List<Int> {
        val t = tag.toByteArray().copyOf(32)
        val at = (0..data.size - 32).first { i -> (0 until 32).all { data[i + it] == t[it] } } + 32 + skip
        val b = ByteBuffer.wrap(data, at, n * 4).order(ByteOrder.LITTLE_ENDIAN)
        return List(n) { b.int }
    }

    @Test
    fun converterWritesArmSX2HeaderAndCounters_andSaveFormatsAreToldApart() {
        // The default core writes its slot 1 state, and the block returns that slot's path.
        DefaultCore.initializeOnce(ctx)
        val default = File(withGame(DefaultCore::runVMThread, DefaultCore::isRunning, DefaultCore::shutdown) {
            assertTrue(DefaultCore.saveStateToSlot(1)); DefaultCore.getGamePathSlot(1)!!
        })
        // The ARMSX2 core's Savestates folder is set to filesDir/adv before it runs, so its slot 1
        // file lands in that folder.
        NativeApp.setSetting("Folders", "Savestates", "string", File(ctx.filesDir, "adv").path)
        NativeApp.commitSettings()
        val advanced = File(withGame({ NativeApp.runVMThread(it) }, NativeApp::isRunning, NativeApp::shutdown) {
            assertTrue(NativeApp.saveStateToSlot(1)); NativeApp.getGamePathSlot(1)!!
        })

        val out = File(ctx.filesDir, "out.p2s")
        assertEquals(SaveStateConverter.ConversionResult.Success, SaveStateConverter.convert(default, out))
        ZipFile(out).use { z ->
            val id = z.getInputStream(z.getEntry("PCSX2 Savestate Version.id")).readBytes()
            // The version entry starts with the little-endian int 0x9A540000, followed at offset 4
            // by the nine bytes of "Converted".
            assertEquals(0x9A540000.toInt(), ByteBuffer.wrap(id).order(ByteOrder.LITTLE_ENDIAN).int)
            assertEquals("Converted", String(id, 4, 9))
            assertTrue(z.getEntry("Screenshot.png") != null)
            val s = z.getInputStream(z.getEntry("PCSX2 Internal Structures.dat")).readBytes()
            // Counters numbered 1..14 in the default layout's file order (stubs/standin/core/DefaultStateLayout).
            assertEquals(listOf(6, 7, 8), ints(s, "cpuRegs", 976 + 20, 3))         // lastCOP0Cycle, lastPERFCycle[0..1]
            // The offsets are counted past the 32-byte tag. The first read starts 996 bytes in;
            // this one starts 976 + 32 + 536 + 4 = 1548 bytes in, where the counters come in
            // reverse order.
            assertEquals(listOf(5, 4, 3), ints(s, "cpuRegs", 976 + 32 + 536 + 4, 3)) // iopNextEventCycle, iopBreak, iopCycleEE
            assertEquals(listOf(1, 2, 9, 10, 11, 12), ints(s, "Cycles", 0, 6))
            // The two iopCounters values start 8 × 40 = 320 bytes past the tag.
            assertEquals(listOf(13, 14), ints(s, "iopCounters", 8 * 40, 2))
        }

        // saveFileIsAdvanced has three results: false for the default core's file, true for
        // ARMSX2's, and null for the converter's output and for a plain text file.
        assertEquals(false, NativeAppBridge.saveFileIsAdvanced(default))
        assertEquals(true, NativeAppBridge.saveFileIsAdvanced(advanced))
        assertNull(NativeAppBridge.saveFileIsAdvanced(out)) // the converter's own output
        assertNull(NativeAppBridge.saveFileIsAdvanced(File(ctx.filesDir, "junk").apply { writeText("junk") }))
        // A version entry the reader cannot inflate (method 93, zstd) is the advanced engine's.
        val zstd = File(ctx.filesDir, "zstd.p2s")
        // A STORED entry needs its size and CRC set before writing, so a 36-byte zero body is
        // written with its CRC32.
        ZipOutputStream(zstd.outputStream()).use { z ->
            val body = ByteArray(36)
            z.putNextEntry(ZipEntry("PCSX2 Savestate Version.id").apply {
                method = ZipEntry.STORED; size = 36; crc = CRC32().apply { update(body) }.value
            })
            z.write(body)
        }
        val b = zstd.readBytes()
        b[8] = 93 // local header method
        // 0x02014b50 is the zip central directory header signature. Its method field sits at
        // offset 10, so both the local and the central copy read 93.
        val central = (0 until b.size - 4).first { ByteBuffer.wrap(b, it, 4).order(ByteOrder.LITTLE_ENDIAN).int == 0x02014b50 }
        b[central + 10] = 93
        zstd.writeBytes(b)
        assertEquals(true, NativeAppBridge.saveFileIsAdvanced(zstd))

        // Input the converter cannot read is an error, never a half-written output.
        val noStructures = zip(File(ctx.filesDir, "a.p2s"), "Screenshot.png" to ByteArray(4))
        assertTrue(SaveStateConverter.convert(noStructures, File(ctx.filesDir, "a.out")) is SaveStateConverter.ConversionResult.Error)
        val badTag = zip(File(ctx.filesDir, "b.p2s"), "PCSX2 Internal Structures.dat" to ByteArray(4096))
        assertTrue(SaveStateConverter.convert(badTag, File(ctx.filesDir, "b.out")) is SaveStateConverter.ConversionResult.Error)
        // Neither failed conversion leaves its output file on disk.
        assertTrue(!File(ctx.filesDir, "a.out").exists() && !File(ctx.filesDir, "b.out").exists())
    }
}
