/*
 * Holds one emulator settings profile and moves it between a shared JSON store, the native core
 * and the gamepad layers. The store is a JSON object whose values are JSON-encoded strings, one
 * per game file name plus a "default" entry. applyGameSettings parses the "default" entry and the
 * current game's entry into the fields. It can also push them to NativeAppBridge, and it always
 * copies the pad options into PadConfigs and CleanPadManager. saveSettings serializes the @Expose
 * fields back under currentGameFilename and may upload the file, while saveForAllGames writes one
 * boolean key into every entry. The companion caches a GPU renderer string, read through a
 * throwaway EGL context, which picks the default gpu value of each new instance.
 */
package app.norvinia.ps2.settings

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.util.Log

import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.lib.DriveWork

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.Expose
import com.pelreno.radialgamepad.library.haptics.actuators.VibrationEffectActuator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Instances start from the field defaults below. A fresh instance is also the baseline in
 * applyGameSettings, so changing a default here changes which values get sent to the native core.
 */
class SettingsSaves {

    companion object {
        const val ENABLE_CAS = false
        /**
         * Listeners receive whatever instance is passed to notifySettingsChanged; callers register
         * by adding to this list, and nothing in this class removes them.
         */
        val onSettingsChanged = mutableListOf<(SettingsSaves) -> Unit>()
        /**
         * Calls each listener in list order on the caller's thread; an exception from one listener
         * propagates and skips the ones after it.
         */
        fun notifySettingsChanged(settings: SettingsSaves) {
            onSettingsChanged.forEach { it.invoke(settings) }
        }

        /**
         * Volatile so a renderer string stored by one thread is seen by others; null means no
         * probe has finished yet.
         */
        @Volatile private var cachedGpuRenderer: String? = null
        /**
         * The first read runs the EGL probe and caches its result, including "Unknown" on failure,
         * so a failed probe is not retried on later reads.
         */
        val gpuRenderer: String
            get() {
                cachedGpuRenderer?.let { return it }
                val detected = probeGpuRenderer()
                cachedGpuRenderer = detected
                return detected
            }
        /**
         * Case-insensitive substring tests on the cached renderer; "Unknown" matches neither, so a
         * failed probe makes isMaliGpu false and the gpu field defaults to 14.
         */
        fun isMaliGpu(): Boolean = gpuRenderer.contains("Mali", ignoreCase = true)
        fun isAdrenoGpu(): Boolean = gpuRenderer.contains("Adreno", ignoreCase = true)
        /**
         * Builds a minimal OpenGL ES 2 context on a 1x1 pbuffer only to read GL_RENDERER, then
         * tears it down. Each failing step logs and returns "Unknown", and so does any exception.
         * Binding the context and then releasing it leaves the calling thread with no current EGL
         * context afterwards.
         */
        private fun probeGpuRenderer(): String {
            var display: EGLDisplay? = null
            var eglSurface: EGLSurface? = null
            var eglContext: EGLContext? = null

            return try {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                if (display == EGL14.EGL_NO_DISPLAY) {
                    Log.e("SettingsSavesX", "Failed to get EGL display")
                    return "Unknown"
                }
                // eglInitialize writes the major version into index 0 and the minor into index 1;
                // neither value is used afterwards.
                val version = IntArray(2)
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                    Log.e("SettingsSavesX", "Failed to initialize EGL")
                    return "Unknown"
                }
                // Asks for an 8-bit-per-channel RGB config that can render ES 2, matching the
                // client version requested for the context below.
                val configAttribs = intArrayOf(
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE
                )
                // Only one config slot is offered, so numConfigs comes back as 0 or 1.
                val configs = arrayOfNulls<EGLConfig>(1)
                val numConfigs = IntArray(1)
                EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                if (numConfigs[0] == 0 || configs[0] == null) {
                    EGL14.eglTerminate(display)
                    Log.e("SettingsSavesX", "Failed to choose EGL config")
                    return "Unknown"
                }
                val contextAttribs = intArrayOf(
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
                )
                eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglTerminate(display)
                    Log.e("SettingsSavesX", "Failed to create EGL context")
                    return "Unknown"
                }
                val surfaceAttribs = intArrayOf(
                    EGL14.EGL_WIDTH, 1,
                    EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_NONE
                )
                // glGetString needs a current context, and a 1x1 offscreen pbuffer gives the
                // context a surface to bind to without any window.
                eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0)
                if (eglSurface == EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroyContext(display, eglContext)
                    EGL14.eglTerminate(display)
                    Log.e("SettingsSavesX", "Failed to create EGL surface")
                    return "Unknown"
                }
                EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
                // A null renderer string becomes "Unknown", which the Mali and Adreno checks treat
                // as neither vendor.
                val renderer = GLES20.glGetString(GLES20.GL_RENDERER) ?: "Unknown"
                // Unbinds first, then destroys the surface, the context and the display
                // connection, so nothing is released while still current.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, eglSurface)
                EGL14.eglDestroyContext(display, eglContext)
                EGL14.eglTerminate(display)
                Log.d("SettingsSavesX", "GPU Renderer detected: $renderer")
                renderer

            } catch (e: Exception) {
                Log.e("SettingsSavesX", "Error detecting GPU: ${e.message}", e)
                "Unknown"
            }
        }
    }

    /**
     * Key into the store for both loading and saving; while it is "default", loads and saves
     * target the shared default entry itself.
     */
    var currentGameFilename = "default"
    /**
     * Switches the profile key and reloads with apply=false, so nothing is sent to the native
     * core, but vibration and pad settings at the end of applyGameSettings are still pushed.
     */
    fun setGameFilename(context: Context, filename: String) {
        currentGameFilename = filename
        applyGameSettings(context, apply = false)
    }

    /**
     * Entries are stored as strings inside the outer object, so each one is parsed a second time.
     * A missing key returns null silently, while a value that is not a string holding a JSON
     * object is logged and also yields null.
     */
    private fun parseEntry(gamesSetting: JsonObject, key: String): JsonObject? {
        if (!gamesSetting.has(key)) return null
        return runCatching {
            JsonParser.parseString(gamesSetting.get(key).asString).asJsonObject
        }.onFailure {
            Log.e("SettingsSaves", "entrada '$key' ilegível em games_setting.json; ignorada", it)
        }.getOrNull()
    }

    /**
     * Loads fields in two passes, then optionally sends them to the native core. Any field whose
     * key is absent keeps its current value, so calling this again on the same instance layers the
     * store over whatever was loaded before.
     */
    fun applyGameSettings(context: Context, apply: Boolean = true) {
        val gamesSettings          = GamesSettingsStore.read(context)
        val thisGameSettings       = parseEntry(gamesSettings, currentGameFilename)
        val defaultSettings        = parseEntry(gamesSettings, "default")

        // With neither entry readable nothing changes at all: no fields, no native calls and no
        // pad updates.
        if (thisGameSettings == null && defaultSettings == null) return

        // Prefers the game's own entry; the !! holds because the early return above rules out both
        // entries being null.
        val gameSettings =
            if (thisGameSettings == null) defaultSettings!! else thisGameSettings

        // Only this block reads enable2Gamepads, so a per-game entry never changes it. The show*,
        // reverseOrientation, sensitivity and iopRecompiler keys read here can be overridden below
        // by the game's own entry.
        if (defaultSettings != null) {
            enable2Gamepads = if (defaultSettings.has("enable2Gamepads")) defaultSettings.get("enable2Gamepads").asBoolean else enable2Gamepads
            showCPUUsage = if (defaultSettings.has("showCPUUsage")) defaultSettings.get("showCPUUsage").asBoolean else showCPUUsage
            showGPUUsage = if (defaultSettings.has("showGPUUsage")) defaultSettings.get("showGPUUsage").asBoolean else showGPUUsage
            showSpeed = if (defaultSettings.has("showSpeed")) defaultSettings.get("showSpeed").asBoolean else showSpeed
            showCPUTemperature = if (defaultSettings.has("showCPUTemperature")) defaultSettings.get("showCPUTemperature").asBoolean else showCPUTemperature
            showBatteryTemperature = if (defaultSettings.has("showBatteryTemperature")) defaultSettings.get("showBatteryTemperature").asBoolean else showBatteryTemperature
            reverseOrientation = if (defaultSettings.has("reverseOrientation")) defaultSettings.get("reverseOrientation").asBoolean else reverseOrientation
            // Stored sensitivities are clamped, e.g. 3.0 loads as 2.0 and 0.2 loads as 0.5.
            leftStickSensitivity = if (defaultSettings.has("leftStickSensitivity")) {
                defaultSettings.get("leftStickSensitivity").asFloat.coerceIn(0.5f, 2.0f)
            } else leftStickSensitivity
            rightStickSensitivity = if (defaultSettings.has("rightStickSensitivity")) {
                defaultSettings.get("rightStickSensitivity").asFloat.coerceIn(0.5f, 2.0f)
            } else rightStickSensitivity
            // A game entry that also has this key overrides it in the pass below; the warning log
            // records which section supplied the value.
            iopRecompiler = if (defaultSettings.has("iopRecompiler")) defaultSettings.get("iopRecompiler").asBoolean else iopRecompiler
            android.util.Log.w("IopRecompilerToggle",
                "applyGameSettings($currentGameFilename): read from JSON 'default' section, hasIopKey=${defaultSettings.has("iopRecompiler")} → iopRecompiler=$iopRecompiler")
        }

        // Second pass: every key comes from the game's entry, or from "default" when the game has
        // none, in which case default values are read twice with the same result.
        aspectRatio = if (gameSettings.has("aspectRatio")) gameSettings.get("aspectRatio").asInt else aspectRatio
        gpu = if (gameSettings.has("gpu")) gameSettings.get("gpu").asInt else gpu
        eECycleRate = if (gameSettings.has("eECycleRate")) gameSettings.get("eECycleRate").asInt else eECycleRate
        eECycleSkip = if (gameSettings.has("eECycleSkip")) gameSettings.get("eECycleSkip").asInt else eECycleSkip
        vibrateDials = if (gameSettings.has("vibrateDials")) gameSettings.get("vibrateDials").asBoolean else vibrateDials
        limiterMode = if (gameSettings.has("limiterMode")) gameSettings.get("limiterMode").asInt else limiterMode
        upscaleMultiplier = if (gameSettings.has("upscaleMultiplier")) gameSettings.get("upscaleMultiplier").asFloat else upscaleMultiplier
        mipmapMode = if (gameSettings.has("mipmapMode")) gameSettings.get("mipmapMode").asInt else mipmapMode
        halfPixel = if (gameSettings.has("halfPixel")) gameSettings.get("halfPixel").asInt else halfPixel
        tPreloading = if (gameSettings.has("tPreloading")) gameSettings.get("tPreloading").asInt else tPreloading
        iopRecompiler = if (gameSettings.has("iopRecompiler")) gameSettings.get("iopRecompiler").asBoolean else iopRecompiler
        hideGamepad = if (gameSettings.has("hideGamepad")) gameSettings.get("hideGamepad").asBoolean else hideGamepad
        showFPS = if (gameSettings.has("showFPS")) gameSettings.get("showFPS").asBoolean else showFPS
        showCPUUsage = if (gameSettings.has("showCPUUsage")) gameSettings.get("showCPUUsage").asBoolean else showCPUUsage
        showGPUUsage = if (gameSettings.has("showGPUUsage")) gameSettings.get("showGPUUsage").asBoolean else showGPUUsage
        showSpeed = if (gameSettings.has("showSpeed")) gameSettings.get("showSpeed").asBoolean else showSpeed
        showCPUTemperature = if (gameSettings.has("showCPUTemperature")) gameSettings.get("showCPUTemperature").asBoolean else showCPUTemperature
        showBatteryTemperature = if (gameSettings.has("showBatteryTemperature")) gameSettings.get("showBatteryTemperature").asBoolean else showBatteryTemperature
        reverseOrientation = if (gameSettings.has("reverseOrientation")) gameSettings.get("reverseOrientation").asBoolean else reverseOrientation
        reverseSticks = if (gameSettings.has("reverseSticks")) gameSettings.get("reverseSticks").asBoolean else reverseSticks
        invertRightStickY = if (gameSettings.has("invertRightStickY")) gameSettings.get("invertRightStickY").asBoolean else invertRightStickY
        invertRightStickX = if (gameSettings.has("invertRightStickX")) gameSettings.get("invertRightStickX").asBoolean else invertRightStickX
        // Unlike the other fields, an absent key does not keep the old value: the swap is
        // recomputed from whether CleanPadManager reports a generic controller, each time this
        // runs.
        swapRightStickAxes = if (gameSettings.has("swapRightStickAxes")) {
            gameSettings.get("swapRightStickAxes").asBoolean
        } else {
            app.norvinia.cleanpad.CleanPadManager.hasGenericControllerConnected(context)
        }
        leftStickSensitivity = if (gameSettings.has("leftStickSensitivity")) {
            gameSettings.get("leftStickSensitivity").asFloat.coerceIn(0.5f, 2.0f)
        } else leftStickSensitivity
        rightStickSensitivity = if (gameSettings.has("rightStickSensitivity")) {
            gameSettings.get("rightStickSensitivity").asFloat.coerceIn(0.5f, 2.0f)
        } else rightStickSensitivity
        scale = if (gameSettings.has("scale")) gameSettings.get("scale").asFloat else scale
        ambilightEnabled = if (gameSettings.has("ambilightEnabled")) gameSettings.get("ambilightEnabled").asBoolean else ambilightEnabled
        casMode = if (gameSettings.has("casMode")) gameSettings.get("casMode").asInt else casMode
        casSharpness = if (gameSettings.has("casSharpness")) gameSettings.get("casSharpness").asInt else casSharpness
        accurateBlending = if (gameSettings.has("accurateBlending")) gameSettings.get("accurateBlending").asInt else accurateBlending
        textureFiltering = if (gameSettings.has("textureFiltering")) gameSettings.get("textureFiltering").asInt else textureFiltering
        trilinearFiltering = if (gameSettings.has("trilinearFiltering")) gameSettings.get("trilinearFiltering").asInt else trilinearFiltering
        vsyncMode = if (gameSettings.has("vsyncMode")) gameSettings.get("vsyncMode").asInt else vsyncMode
        fpsCapEnabled = if (gameSettings.has("fpsCapEnabled")) gameSettings.get("fpsCapEnabled").asBoolean else fpsCapEnabled
        fpsCap = if (gameSettings.has("fpsCap")) gameSettings.get("fpsCap").asInt else fpsCap
        // Clamped to 50..150, e.g. a stored 200 loads as 150 and 30 loads as 50.
        nominalSpeed = if (gameSettings.has("nominalSpeed")) gameSettings.get("nominalSpeed").asInt.coerceIn(50, 150) else nominalSpeed

        frameSkip = if (gameSettings.has("frameSkip")) gameSettings.get("frameSkip").asInt else frameSkip
        adpfEnabled = if (gameSettings.has("adpfEnabled")) gameSettings.get("adpfEnabled").asBoolean else adpfEnabled
        affinityMode = if (gameSettings.has("affinityMode")) gameSettings.get("affinityMode").asInt else affinityMode
        instantVU1 = if (gameSettings.has("instantVU1")) gameSettings.get("instantVU1").asBoolean else instantVU1
        iopThread = if (gameSettings.has("iopThread")) gameSettings.get("iopThread").asBoolean else iopThread

        manualHardwareFixes = if (gameSettings.has("manualHardwareFixes")) gameSettings.get("manualHardwareFixes").asBoolean else manualHardwareFixes
        // Accepts a boolean as well as an int: true loads as 2, false as 0, and a number passes
        // through unchanged.
        hwAutoFlush = if (gameSettings.has("hwAutoFlush")) {
            val elem = gameSettings.get("hwAutoFlush")
            if (elem.isJsonPrimitive && elem.asJsonPrimitive.isBoolean) {
                if (elem.asBoolean) 2 else 0
            } else {
                elem.asInt
            }
        } else hwAutoFlush
        hwPreloadFrameData = if (gameSettings.has("hwPreloadFrameData")) gameSettings.get("hwPreloadFrameData").asBoolean else hwPreloadFrameData
        // Same boolean-or-int handling as hwAutoFlush, but here true loads as 1.
        hwTextureInsideRt = if (gameSettings.has("hwTextureInsideRt")) {
            val elem = gameSettings.get("hwTextureInsideRt")
            if (elem.isJsonPrimitive && elem.asJsonPrimitive.isBoolean) {
                if (elem.asBoolean) 1 else 0
            } else {
                elem.asInt
            }
        } else hwTextureInsideRt
        hwCPUFBConversion = if (gameSettings.has("hwCPUFBConversion")) gameSettings.get("hwCPUFBConversion").asBoolean else hwCPUFBConversion
        hwAlignSprite = if (gameSettings.has("hwAlignSprite")) gameSettings.get("hwAlignSprite").asBoolean else hwAlignSprite

        // Inverts the right stick for this game when it has no entry of its own
        if (thisGameSettings == null && currentGameFilename == "17_en.iso") {
            invertRightStickY = true
            invertRightStickX = true
        }

        // Enviar ao núcleo nativo os valores que diferem do padrão
        if (apply) {
            // Constructing a fresh instance supplies the class default for each comparison, so a
            // field sitting at its default triggers no native call in this block. Building it also
            // reads the cached GPU renderer for the gpu default.
            val previous = SettingsSaves()
            if (aspectRatio != previous.aspectRatio) NativeAppBridge.setAspectRatio(aspectRatio)
            if (gpu != previous.gpu) NativeAppBridge.renderGpu(gpu)
            if (eECycleRate != previous.eECycleRate) NativeAppBridge.speedhackEecyclerate(eECycleRate)
            if (eECycleSkip != previous.eECycleSkip) NativeAppBridge.speedhackEecycleskip(eECycleSkip)
            if (limiterMode != previous.limiterMode) NativeAppBridge.speedhackLimitermode(limiterMode)
            if (upscaleMultiplier != previous.upscaleMultiplier) NativeAppBridge.renderUpscalemultiplier(
                upscaleMultiplier
            )
            if (mipmapMode != previous.mipmapMode) NativeAppBridge.renderMipmap(mipmapMode)
            if (halfPixel != previous.halfPixel) NativeAppBridge.renderHalfpixeloffset(halfPixel)
            if (tPreloading != previous.tPreloading) NativeAppBridge.renderPreloading(tPreloading)
            if (iopRecompiler != previous.iopRecompiler) {
                NativeAppBridge.setEnableIopRecompiler(iopRecompiler)
            }
            if (accurateBlending != previous.accurateBlending) NativeAppBridge.setAccurateBlending(accurateBlending)
            if (textureFiltering != previous.textureFiltering) NativeAppBridge.setTextureFiltering(textureFiltering)
            if (trilinearFiltering != previous.trilinearFiltering) NativeAppBridge.setTrilinearFiltering(trilinearFiltering)
            if (vsyncMode != previous.vsyncMode) NativeAppBridge.setVsyncMode(vsyncMode)

            // Exact float comparison, so any scale other than exactly 1.0 is sent.
            if (scale != previous.scale) {
                NativeAppBridge.setZoom(scale)
            }
            // This and the next six calls are sent on every apply, whatever their value. A
            // disabled cap is sent as 0; for example, fpsCapEnabled=false with fpsCap=30 sends 0.
            NativeAppBridge.setFpsCap(if (fpsCapEnabled) fpsCap else 0)
            NativeAppBridge.setNominalSpeed(nominalSpeed)
            NativeAppBridge.setFrameSkip(frameSkip)
            NativeAppBridge.setAdpfEnabled(adpfEnabled)
            NativeAppBridge.setAffinityMode(affinityMode)
            NativeAppBridge.setInstantVU1(instantVU1)
            NativeAppBridge.setIopThread(iopThread)
            if (ambilightEnabled != previous.ambilightEnabled) {
                NativeAppBridge.setAmbilight(ambilightEnabled)
            }

            // The five hardware-fix values below are sent only while manual fixes are on; when
            // they are off, the hw fields are still loaded and saved but not pushed.
            if (manualHardwareFixes != previous.manualHardwareFixes) {
                NativeAppBridge.setManualHardwareFixes(manualHardwareFixes)
            }
            if (manualHardwareFixes) {
                if (hwAutoFlush != previous.hwAutoFlush) NativeAppBridge.setAutoFlush(hwAutoFlush)
                if (hwPreloadFrameData != previous.hwPreloadFrameData) NativeAppBridge.setPreloadFrameData(hwPreloadFrameData)
                if (hwTextureInsideRt != previous.hwTextureInsideRt) NativeAppBridge.setTextureInsideRt(hwTextureInsideRt)
                if (hwCPUFBConversion != previous.hwCPUFBConversion) NativeAppBridge.setCPUFramebufferConversion(hwCPUFBConversion)
                if (hwAlignSprite != previous.hwAlignSprite) NativeAppBridge.setAlignSprite(hwAlignSprite)
            }
        }

        // The actuator's dial vibration is set only on Android 10 (API 29) and newer, while
        // CleanPadManager receives the same flag on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VibrationEffectActuator.setVibrateDials(vibrateDials)
        }
        app.norvinia.cleanpad.CleanPadManager.setVibrateEnabled(vibrateDials)
        // These targets are shared static state, so the most recently applied instance decides
        // stick layout and sensitivity for every pad.
        app.norvinia.pads.PadConfigs.reverseSticks = reverseSticks
        app.norvinia.pads.PadConfigs.invertRightStickY = invertRightStickY
        app.norvinia.pads.PadConfigs.invertRightStickX = invertRightStickX
        app.norvinia.cleanpad.CleanPadManager.reverseSticks = reverseSticks
        app.norvinia.cleanpad.CleanPadManager.invertRightStickY = invertRightStickY
        app.norvinia.cleanpad.CleanPadManager.invertRightStickX = invertRightStickX
        app.norvinia.cleanpad.CleanPadManager.swapRightStickAxes = swapRightStickAxes
        app.norvinia.cleanpad.CleanPadManager.leftStickSensitivity = leftStickSensitivity
        app.norvinia.cleanpad.CleanPadManager.rightStickSensitivity = rightStickSensitivity

    }

    // ---------------------------------------------------------------------
    // Salva `key := value` para TODOS os jogos conhecidos (todas as entradas
    // do JSON) + a entrada "default".
    // ---------------------------------------------------------------------
    fun saveForAllGames(context: Context, key: String, value: Boolean): Boolean {
        // Returns the store's change flag. Unlike saveSettings, this neither uploads nor updates
        // this instance's fields; each entry gains key=value and keeps its other keys.
        val changed = GamesSettingsStore.update(context) { gamesSetting ->
            // Conjunto de alvos: todas as entradas já existentes + "default"
            val targets = gamesSetting.keySet().toMutableSet()
            targets.add("default")

            for (target in targets) {
                // parseEntry retorna null se a entrada está ausente ou
                // corrompida (string JSON inválida).
                val obj = parseEntry(gamesSetting, target) ?: if (!gamesSetting.has(target)) {
                    com.google.gson.JsonObject() // entrada ausente: começa vazia e cria
                } else {
                    continue // entrada existente mas corrompida: preserva intacta
                }
                // addProperty replaces an existing value for the key, e.g. an entry holding
                // showFPS=false with key showFPS and value true ends up with showFPS=true.
                obj.addProperty(key, value)
                // Re-encoded as a string, the same form parseEntry expects when reading it back.
                gamesSetting.addProperty(target, obj.toString())
            }
        }
        return changed
    }

    fun saveSettings(context: Context) {
        val json = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create()
            .toJson(this)

        val changed = GamesSettingsStore.update(context) { gamesSetting ->
            gamesSetting.remove(currentGameFilename)
            gamesSetting.addProperty(currentGameFilename, json)
        }

        // The upload sends the whole store file, which holds every game's entry, not only the
        // entry just written.
        val settingsFile = GamesSettingsStore.file(context)
        android.util.Log.w("IopRecompilerToggle",
            "saveSettings(): wrote to JSON section '$currentGameFilename' with iopRecompiler=$iopRecompiler saved=$changed (file=${settingsFile.absolutePath})")
        // Nothing is uploaded when the store reports no change or Drive sync is off.
        if (!changed || !SharedPreferencesManager.getBoolean(context, DriveWork.PREF_ENABLED)) return

        // Envia o arquivo salvo em segundo plano.
        CoroutineScope(Dispatchers.IO).launch {
            // Runs in a new IO scope that is not tied to any lifecycle, so saveSettings returns
            // before the upload finishes. The remote name is the literal with its slash removed,
            // games_setting.json.
            DriveWork().uploadFile(
                settingsFile,
                "/games_setting.json".replace("/", "")
            )
        }
    }

    // -- Perfil por jogo ------------------------------------------------------
    @Expose var aspectRatio: Int = 2
    /**
     * The default depends on the probed renderer: -1 on Mali, otherwise 14. The first instance
     * built therefore triggers the EGL probe.
     */
    @Expose var gpu: Int = if(isMaliGpu()) -1 else 14
    @Expose var eECycleRate: Int = 0
    @Expose var eECycleSkip: Int = 0
    @Expose var vibrateDials: Boolean = true

    @Expose var limiterMode: Int = 0
    @Expose var upscaleMultiplier: Float = 1.0f
    @Expose var mipmapMode: Int = 0
    @Expose var halfPixel: Int = 0
    @Expose var tPreloading: Int = 0
    /**
     * Read in both passes of applyGameSettings, and sent to the native core only when it differs
     * from this default.
     */
    @Expose var iopRecompiler: Boolean = true

    @Expose var hideGamepad: Boolean = true
    @Expose var showFPS: Boolean = true
    @Expose var showCPUUsage: Boolean = false
    @Expose var showGPUUsage: Boolean = false
    @Expose var showSpeed: Boolean = false
    @Expose var showCPUTemperature : Boolean = true
    @Expose var showBatteryTemperature : Boolean = true

    //Pads
    @Expose var enable2Gamepads: Boolean = false
    /**
     * reverseOrientation and the show* overlay flags are read from "default" first and may then be
     * overridden by a game's own entry.
     */
    @Expose var reverseOrientation: Boolean = false
    @Expose var reverseSticks: Boolean = false
    @Expose var invertRightStickY: Boolean = false
    @Expose var invertRightStickX: Boolean = false
    /**
     * This default only holds until applyGameSettings runs, because an entry without the key
     * recomputes it from the controller check.
     */
    @Expose var swapRightStickAxes: Boolean = false
    /**
     * Both sensitivities stay within 0.5..2.0 when loaded, and are copied to CleanPadManager on
     * every apply.
     */
    @Expose var leftStickSensitivity: Float = 1.0f
    @Expose var rightStickSensitivity: Float = 1.0f

    @Expose var scale: Float = 1.0f
    @Expose var ambilightEnabled: Boolean = false
    @Expose var casMode: Int = 0
    @Expose var casSharpness: Int = 50
    @Expose var accurateBlending: Int = 1
    @Expose var textureFiltering: Int = 2
    @Expose var trilinearFiltering: Int = -1
    @Expose var vsyncMode: Int = 0
    @Expose var fpsCapEnabled: Boolean = false
    @Expose var fpsCap: Int = 30
    /**
     * Clamped to 50..150 when loaded, and sent to the native core on every apply whatever its
     * value.
     */
    @Expose var nominalSpeed: Int = 100

    @Expose var frameSkip: Int = 0
    @Expose var adpfEnabled: Boolean = false
    @Expose var affinityMode: Int = 0
    @Expose var instantVU1: Boolean = true
    @Expose var iopThread: Boolean = false
    /**
     * Gates whether the five hw fields below reach the native core.
     */
    @Expose var manualHardwareFixes: Boolean = false
    /**
     * Stored as an int; a boolean in the store loads as 2 for true or 0 for false.
     */
    @Expose var hwAutoFlush: Int = 0
    @Expose var hwPreloadFrameData: Boolean = false
    /**
     * Stored as an int; a boolean in the store loads as 1 for true or 0 for false.
     */
    @Expose var hwTextureInsideRt: Int = 0
    @Expose var hwCPUFBConversion: Boolean = false
    @Expose var hwAlignSprite: Boolean = false
}
