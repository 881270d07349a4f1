// Stand-in for the ARMSX2 V2 native emulator core (kr.co.iefriends.pcsx2v2.NativeApp), which no
// registry serves. It emulates nothing: it keeps the settings and options it is given, runVMThread
// blocks its thread until shutdown() ("" boots the BIOS; a missing game file fails the boot at
// once), getFPS() is above 0 and getGameSerial() is the ISO's serial while a game runs, pad state
// is kept per port, save states are real zip files ("PCSX2 Savestate Version.id" + Screenshot.png)
// at getGamePathSlot(slot), and a custom Vulkan driver "loads" when its library file exists.
// Shared logic: stubs/standin/core/StandInCore.kt.
package kr.co.iefriends.pcsx2v2

import android.content.Context
import java.io.File
import standin.core.StandInCore

object NativeApp {
    /** Callbacks from the core to the app; the stand-in never calls any. */
    interface Callbacks

    private val core = StandInCore(stateVersion = 0x9A540000L, stateLabel = "ARMSX2 V2 stand-in")

    val hasNoNativeBinary: Boolean = false

    @Volatile private var dataRoot: String? = null
    @Volatile private var savestatesDir: File? = null
    @Volatile private var driverRequest: Array<String>? = null
    @Volatile private var driverStatus = ""
    @Volatile private var allPatches: List<String> = emptyList()
    @Volatile private var enabledPatches: List<String> = emptyList()
    @Volatile private var patchesSerial = ""
    @Volatile private var cheatsOn = false

    fun coreVersion(): String = "29"

    fun setCallbacks(@Suppress("UNUSED_PARAMETER") cb: Callbacks) {}
    fun setDataRootOverride(path: String) { dataRoot = path; applyFolders() }
    /** The BIOS is not read: "" boots without one. */
    fun setBiosFolderOverride(@Suppress("UNUSED_PARAMETER") path: String) {}
    fun initializeOnce(ctx: Context) {
        if (dataRoot == null) dataRoot = File(ctx.getExternalFilesDir(null), "armsx2v2").absolutePath
        applyFolders()
    }

    // ---- settings ----
    fun setSetting(section: String, key: String, type: String, value: String) { core.settings["$section/$key"] = value }
    /** Last value given to a setter, by setter name (e.g. "setAspectRatio"; "renderer" for render*()). */
    fun getOption(name: String): Any? = core.options[name]
    fun commitSettings() = applyFolders()
    fun updateEmuFolders() = applyFolders()
    private fun applyFolders() {
        savestatesDir = core.settings["Folders/Savestates"]?.let(::File) ?: dataRoot?.let { File(it, "sstates") }
    }

    fun osdShowAll(b: Boolean) { core.options["osdShowAll"] = b }
    fun osdShowMessages(b: Boolean) { core.options["osdShowMessages"] = b }

    // ---- VM ----
    fun runVMThread(path: String): Boolean = core.run(path) { loadDriver() }
    fun shutdown() = core.shutdown()
    fun pause() { core.paused = true }
    fun resume() { core.paused = false }
    fun isRunning(): Boolean = core.running
    fun isPaused(): Boolean = core.paused
    fun setAppBackgrounded(@Suppress("UNUSED_PARAMETER") bg: Boolean) {}

    // ---- pads ----
    fun resetKeyStatus() = core.resetKeys()
    fun setPadButton(key: Int, value: Int, pressed: Boolean) = core.setPad(0, key, value, pressed)
    fun setPadButtonForPort(port: Int, key: Int, value: Int, pressed: Boolean) = core.setPad(port, key, value, pressed)
    /** Keys held on [port] (0 = pad 1) → analog value. */
    fun getPressedKeys(port: Int): Map<Int, Int> = core.pressedKeys(port)
    fun onEnable2GamepadsChanged() { core.options["enable2Gamepads"] = true }

    // ---- renderer / GPU driver ----
    fun renderOpenGL() { core.options["renderer"] = "OpenGL" }
    fun renderSoftware() { core.options["renderer"] = "Software" }
    fun renderVulkan() { core.options["renderer"] = "Vulkan" }
    fun renderAuto() { core.options["renderer"] = "Auto" }
    fun setCustomVulkanDriver(driverDir: String, libraryName: String, cacheDir: String, nativeLibDir: String) {
        driverRequest = arrayOf(driverDir, libraryName, cacheDir, nativeLibDir)
        driverStatus = ""
    }
    /** "" until a requested driver was tried at boot; then "ok:<library>" or "error:...". */
    fun getCustomVulkanDriverStatus(): String? = driverStatus
    private fun loadDriver() {
        val (dir, lib) = driverRequest ?: return
        val file = File(dir, lib)
        driverStatus = if (file.isFile && file.length() > 0) "ok:$lib" else "error:$lib not found in $dir"
    }

    // ---- render / speed options ----
    fun setAspectRatio(t: Int) { core.options["setAspectRatio"] = t }
    fun renderUpscalemultiplier(v: Float) { core.options["renderUpscalemultiplier"] = v }
    fun renderMipmap(v: Int) { core.options["renderMipmap"] = v }
    fun renderHalfpixeloffset(v: Int) { core.options["renderHalfpixeloffset"] = v }
    fun renderPreloading(v: Int) { core.options["renderPreloading"] = v }
    fun speedhackEecyclerate(v: Int) { core.options["speedhackEecyclerate"] = v }
    fun speedhackEecycleskip(v: Int) { core.options["speedhackEecycleskip"] = v }
    fun speedhackLimitermode(v: Int) { core.options["speedhackLimitermode"] = v }
    fun setZoom(v: Float) { core.options["setZoom"] = v }
    fun setAffinityMode(m: Int) { core.options["setAffinityMode"] = m }
    fun setInstantVU1(b: Boolean) { core.options["setInstantVU1"] = b }
    fun setAdpfEnabled(b: Boolean) { core.options["setAdpfEnabled"] = b }
    fun setNominalSpeed(percent: Int) { core.options["setNominalSpeed"] = percent }
    fun setFpsCap(fps: Int) { core.options["setFpsCap"] = fps }
    fun setFrameSkip(n: Int) { core.options["setFrameSkip"] = n }

    // ---- counters / game info ----
    fun getFPS(): Float = core.fps()
    fun getEmuSpeedPercent(): Float = if (core.fps() > 0f) core.fps() / 59.94f * 100f else 0f
    fun getCpuThreadUsage(): Float = core.busy(35f)
    fun getGsThreadUsage(): Float = core.busy(25f)
    fun getGpuUsage(): Float = core.busy(30f)
    fun getNominalFrameRate(): Float = if (core.running) 59.94f else 0f
    fun getGameSerial(): String? = core.serial
    fun getPauseGameTitle(): String? = core.title
    fun getGameCRC(): String? = core.crc

    // ---- save states ----
    fun getGamePathSlot(slot: Int): String? = core.slotFile(savestatesDir, slot, perSerialFolder = false)?.absolutePath
    fun getImageSlot(slot: Int): ByteArray? = core.image(getGamePathSlot(slot)?.let(::File))
    fun getSaveStateImage(path: String): ByteArray? = core.image(File(path))
    fun saveStateToSlot(slot: Int): Boolean = core.save(getGamePathSlot(slot)?.let(::File), slot)
    fun loadStateFromSlot(slot: Int): Boolean = getGamePathSlot(slot)?.let(::loadStateFromPath) ?: false
    /** Loads any readable save (own, default-engine 0x9A28 or converted). */
    fun loadStateFromPath(path: String): Boolean = core.load(File(path)) { true }
    /** Path of the last save state loaded in this VM session, or null. */
    fun getLastLoadedState(): String? = core.lastLoadedState
    fun isMemcardBusy(): Boolean = false

    // ---- patches ----
    fun setEnabledPatches(cheats: Boolean, all: Array<String>, enabled: Array<String>, serial: String) {
        cheatsOn = cheats; allPatches = all.toList(); enabledPatches = enabled.toList(); patchesSerial = serial
    }
    /** Number of enabled patches known for the running game (0 with cheats off or for another game). */
    fun reloadPatches(): Int {
        if (!cheatsOn || core.settings["EmuCore/EnableCheats"].equals("false", true)) return 0
        val running = core.serial
        if (running.isNotEmpty() && patchesSerial.isNotEmpty() && !running.equals(patchesSerial, true)) return 0
        return enabledPatches.distinct().count { it in allPatches }
    }
}
