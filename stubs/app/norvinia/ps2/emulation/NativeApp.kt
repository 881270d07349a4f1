// Stand-in for the default engine's native emulator core (app.norvinia.ps2.emulation.NativeApp),
// which no registry serves. It emulates nothing: it keeps the options it is given, runVMThread
// blocks its thread until shutdown() ("" boots the BIOS; a missing game file fails the boot at
// once), getFPS() is above 0 and getGameSerial() is the ISO's serial while a game runs, pad state
// is kept per port, and save states are real zip files in the default-engine format (version
// 0x9A28, with PCSX2 Internal Structures.dat and Screenshot.png) at getGamePathSlot(slot) =
// <extFiles>/sstates/<serial>/<serial> (<crc>).NN.p2s. NativeAppBridge calls most members;
// initializeOnce, runVMThread and setPadButton* are for EmulationActivity, the getters below them
// for tests. Shared logic: stubs/standin/core/StandInCore.kt.
package app.norvinia.ps2.emulation

import android.content.Context
import java.io.File
import standin.core.StandInCore

object NativeApp {
    private val core = StandInCore(stateVersion = 0x9A280000L, stateLabel = "Default engine stand-in", internalStructures = true)
    @Volatile private var sstates: File? = null

    /** Save states go under <extFiles>/sstates. */
    fun initializeOnce(ctx: Context) {
        sstates = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "sstates")
    }

    fun runVMThread(path: String): Boolean = core.run(path)
    fun resume() { core.paused = false }
    fun pause() { core.paused = true }
    fun shutdown() = core.shutdown()
    fun isRunning(): Boolean = core.running
    fun isPaused(): Boolean = core.paused

    fun getPauseGameTitle(): String? = core.title
    fun getGameSerial(): String? = core.serial
    fun getFPS(): Float = core.fps()
    /** [speed %, cpu %, gpu %]; null when no VM runs. */
    fun getPerformanceStats(): FloatArray? =
        if (!core.running) null else floatArrayOf(if (core.fps() > 0f) 100f else 0f, core.busy(35f), core.busy(30f))

    // ---- save states ----
    fun getGamePathSlot(slot: Int): String? = core.slotFile(sstates, slot, perSerialFolder = true)?.absolutePath
    fun getImageSlot(slot: Int): ByteArray? = core.image(getGamePathSlot(slot)?.let(::File))
    fun saveStateToSlot(slot: Int): Boolean = core.save(getGamePathSlot(slot)?.let(::File), slot)
    /** Loads only saves in this engine's own format (major 0x9A28). */
    fun loadStateFromSlot(slot: Int): Boolean = core.load(getGamePathSlot(slot)?.let(::File)) { it == 0x9A28 }
    fun getLastLoadedState(): String? = core.lastLoadedState

    // ---- pads ----
    fun resetKeyStatus() = core.resetKeys()
    fun setPadButton(key: Int, value: Int, pressed: Boolean) = core.setPad(0, key, value, pressed)
    fun setPadButtonForPort(port: Int, key: Int, value: Int, pressed: Boolean) = core.setPad(port, key, value, pressed)
    fun getPressedKeys(port: Int): Map<Int, Int> = core.pressedKeys(port)

    // ---- options (kept by setter name, read back with getOption) ----
    fun getOption(name: String): Any? = core.options[name]
    fun setAspectRatio(type: Int) { core.options["setAspectRatio"] = type }
    fun setEnableIopRecompiler(enable: Boolean) { core.options["setEnableIopRecompiler"] = enable }
    fun renderGpu(value: Int) { core.options["renderGpu"] = value }
    fun speedhackEecyclerate(value: Int) { core.options["speedhackEecyclerate"] = value }
    fun speedhackEecycleskip(value: Int) { core.options["speedhackEecycleskip"] = value }
    fun speedhackLimitermode(value: Int) { core.options["speedhackLimitermode"] = value }
    fun renderUpscalemultiplier(value: Float) { core.options["renderUpscalemultiplier"] = value }
    fun renderMipmap(value: Int) { core.options["renderMipmap"] = value }
    fun renderHalfpixeloffset(value: Int) { core.options["renderHalfpixeloffset"] = value }
    fun renderPreloading(value: Int) { core.options["renderPreloading"] = value }
    fun setAccurateBlending(level: Int) { core.options["setAccurateBlending"] = level }
    fun setTextureFiltering(mode: Int) { core.options["setTextureFiltering"] = mode }
    fun setTrilinearFiltering(mode: Int) { core.options["setTrilinearFiltering"] = mode }
    fun setVsyncMode(mode: Int) { core.options["setVsyncMode"] = mode }
    fun setZoom(value: Float) { core.options["setZoom"] = value }
    fun setAmbilight(enabled: Boolean) { core.options["setAmbilight"] = enabled }
    fun setCASMode(mode: Int) { core.options["setCASMode"] = mode }
    fun setCASSharpness(value: Int) { core.options["setCASSharpness"] = value }
    fun setManualHardwareFixes(enabled: Boolean) { core.options["setManualHardwareFixes"] = enabled }
    fun setAutoFlush(enabled: Boolean) { core.options["setAutoFlush"] = enabled }
    fun setPreloadFrameData(enabled: Boolean) { core.options["setPreloadFrameData"] = enabled }
    fun setTextureInsideRt(enabled: Boolean) { core.options["setTextureInsideRt"] = enabled }
    fun setCPUFramebufferConversion(enabled: Boolean) { core.options["setCPUFramebufferConversion"] = enabled }
    fun setAlignSprite(enabled: Boolean) { core.options["setAlignSprite"] = enabled }
}
