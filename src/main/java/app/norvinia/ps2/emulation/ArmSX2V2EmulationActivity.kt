/*
 * Runs one emulation session of the native core, from boot to process exit. onCreate reads the
 * intent extras, prepares the data root, the bundled resources and the INI, boots the core through
 * NativeApp, pushes the per-game settings, and builds the on-screen pad. The pad setup schedules
 * startEmuThread one second later, so the VM starts on its own thread only after onCreate has
 * returned. A coroutine then polls the frame rate, re-applies runtime settings and reports how the
 * GPU driver pick went. mEmulationThread and vmStopRequested are shared by the start, restart and
 * exit paths, and the poller reads them to tell a requested stop from a VM that died on its own.
 */
package app.norvinia.ps2.emulation

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.EditControllerDialogFragment
import app.norvinia.pads.PadConfigs
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.OnlineUsersCount
import app.norvinia.ps2.settings.SettingsFragment
import app.norvinia.ps2.settings.SettingsSaves
import app.norvinia.ps2.settings.cheats.CheatsRepository
import app.norvinia.ps2.settings.views.checkGamepadsChange
import app.norvinia.ps2.settings.views.MetricsManager
import app.norvinia.ps2.user.playtime.PlaytimeTracker

import kr.co.iefriends.pcsx2v2.NativeApp

import org.libsdl.app.HIDDeviceManager
import org.libsdl.app.SDLControllerManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements InputDeviceListener so that adding, removing or changing an input device re-runs
 * checkGamepadsChange, but only while the listener is registered, which is from onResume to
 * onPause.
 */
class ArmSX2V2EmulationActivity : AppCompatActivity(), InputManager.InputDeviceListener {

    // Cleared on the main thread after the restart worker joins the old VM thread (restartEmuThread).
    @Volatile
    private var mEmulationThread: Thread? = null

    /**
     * Assigned in onCreate only after the native-binary check passes, and then used by onResume
     * and onPause.
     */
    private lateinit var inputManager: InputManager

    /**
     * Absolute path handed to NativeApp.runVMThread; it stays empty when booting straight into the
     * BIOS.
     */
    private var gameFilePath = ""

    /** Nome do arquivo do jogo sem o seu caminho */
    internal var gameFilename = ""

    /**
     * Read from the "gameTitle" extra, or empty if it is absent; it is sent to the online counter
     * and to NativeAppBridge.
     */
    private var gameTitle = ""

    private val onlineUsersCount = OnlineUsersCount()

    /** Configurações do jogo */
    internal var gameSettings = SettingsSaves()
    /**
     * Set from the "bootToBios" extra. When true, autosave and playtime tracking are skipped, and
     * the filename used for per-game settings becomes "bios".
     */
    private var noInitialGame: Boolean = false

    /**
     * Built in onCreate, and every exit path runs through its saveThenExit before the core is shut
     * down.
     */
    private lateinit var autoSave: AutoSaveController

    /** Layout do gamepad na tela */
    internal var gamepadLayout: View? = null

    /**
     * Stays null until setupCleanPad runs, and is set back to null on back press and on destroy,
     * so every use goes through a safe call.
     */
    private var cleanPadManager: CleanPadManager? = null

    /**
     * Created in setupWindow, which runs before onCreate calls init on it.
     */
    private var metricsManager: MetricsManager? = null

    /** ID do jogo */
    private var gameId = 0

    /**
     * This default instance is replaced in onCreate by one bound to the game filename. Its isAdded
     * flag decides whether onResume and the autosave restore may let the game run.
     */
    private var settingsFragment = SettingsFragment()

    private var cleanPadEditControllerFragment = EditControllerDialogFragment()

    /**
     * Whatever GpuDriverManager.applyBeforeBoot returned. The poller uses it to report either a
     * boot failure or the outcome once the game is running.
     */
    private var gpuDriver: GpuDriverManager.Driver? = null

    /**
     * The single poller started by applyRuntimeSettingsWhenRunning. Each new start cancels the
     * previous one, so only the current VM thread is watched.
     */
    private var runtimeSettingsJob: Job? = null

    /**
     * Written only when the core-29 options are present, and otherwise stays false.
     */
    private var cheatsAtBoot = false

    /**
     * Set to true just before every shutdown the activity asks for, and back to false in
     * startEmuThread. Because of this, a VM thread that ends after a requested stop is not blamed
     * on the GPU driver.
     */
    @Volatile
    private var vmStopRequested = false

    /**
     * Counts the thread as live in any state except NEW and TERMINATED. An unstarted or finished
     * thread therefore lets startEmuThread create a fresh one.
     */
    private fun isThread(): Boolean {
        if (mEmulationThread != null) {
            val state = mEmulationThread!!.state
            if (state == Thread.State.BLOCKED ||
                state == Thread.State.RUNNABLE ||
                state == Thread.State.TIMED_WAITING ||
                state == Thread.State.WAITING) {
                return true
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_emulation)

        // Without a native core for this device there is nothing to run.
        NativeAppBridge.useArmSX2 = true
        // These bridge flags and the pad's axis snapping are set even when the activity finishes
        // right below.
        NativeAppBridge.engineKnown = true
        CleanPadManager.axisSnappingEnabled = false
        // finish and return skip the rest of setup, so inputManager and autoSave are never
        // assigned on this path.
        if (NativeApp.hasNoNativeBinary) {
            Toast.makeText(
                this,
                "ARMSX2 ${NativeApp.coreVersion()} native core is not built for this device.",
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }

        onlineUsersCount.setUserOnline(this)

        gamepadLayout = findViewById(R.id.game_pad_layout)

        val sp = filesDir.absolutePath
        /* This is where the games are located */
        val gamesPath = "$sp/games/"

        // This is the same key as EXTRA_BOOT_TO_BIOS.
        noInitialGame = intent.getBooleanExtra("bootToBios", false)
        // Autosave is only on when a game boots and the "autoSave" extra is true. When booting
        // into the BIOS, no requested save is passed.
        val startAutoSave = !noInitialGame && intent.getBooleanExtra("autoSave", false)
        autoSave = AutoSaveController(
            this,
            startAutoSave,
            if (noInitialGame) null else AutoSaveController.requestedSave(intent, true),
        )

        // Defaults to 0 when the extra is missing; this value goes to the playtime tracker and the
        // online counter.
        gameId = intent.getIntExtra("gameId", 0)
        gameTitle = intent.getStringExtra("gameTitle") ?: ""
        NativeAppBridge.appGameTitle = gameTitle
        if (!noInitialGame) {
            PlaytimeTracker.start(this, gameId)
        }

        if (noInitialGame) {
            gameFilePath = ""
            gameFilename = "bios"
        } else {
            // For example, a gameFileName of "sub/Game.iso" gives ".../games/sub/Game.iso" and a
            // gameFilename of "Game.iso". If the extra is missing, the path ends in "/" and
            // gameFilename becomes empty.
            val gameFileName = intent.getStringExtra("gameFileName")
            gameFilePath = "$gamesPath${gameFileName ?: ""}"
            gameFilename = gameFilePath.split('/').last()
        }

        // Both fragments are rebuilt here because they need the game filename, which is only known
        // at this point.
        settingsFragment = SettingsFragment.newInstance(true, gameFilename)
        cleanPadEditControllerFragment = EditControllerDialogFragment.newInstance(gameFilename)

        // Binds gameSettings to the filename before setupWindow (through updateOrientation) and
        // applyGameSettingsToCore read its fields.
        gameSettings.setGameFilename(this, gameFilename)

        // setupWindow also builds the pad and schedules the VM start. The start is posted to the
        // main looper, so it cannot run before the core initialization below finishes.
        setupWindow()

        inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager

        // Copies the bundled "bios" asset tree into the external files dir. copyFile leaves any
        // file that already exists untouched.
        copyAssetAll(applicationContext, "bios")

        // The core must be initialized before the per-game settings are written and committed to
        // it.
        initialize()
        applyGameSettingsToCore()

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        supportActionBar?.hide()

        makeButtonTouch()

        // The SDL surface is placed into fl_board, replacing anything already there.
        setSurfaceView(ArmSX2V2SDLSurface(this))

        // Each pad change re-positions the pad and recomputes the settings button's alpha from the
        // pad opacity, or from the default opacity when there is no manager.
        CleanPadManager.onChangedListener.add {
            cleanPadManager?.setPositions()

            val settingsButton = findViewById<ConstraintLayout>(R.id.settings)!!
            settingsButton.alpha = CleanPadManager.settingsButtonAlphaFor(cleanPadManager?.opacity ?: CleanPadManager.PADS_OPACITY_DEFAULT)
        }
        // The settings menu and the pad itself can both hide or show the pad; both go through
        // hideOrShowGamepad on the main thread.
        SettingsFragment.hideGamepadListener.add { hideOrShowGamepad(it) }
        CleanPadManager.hideGamepadListener.add { hideOrShowGamepad(it) }
        CleanPadManager.settingsButtonOpacityListener.add { opacity ->
            findViewById<ConstraintLayout>(R.id.settings)!!.alpha = opacity
        }

        // Restart from settings shuts the VM down and starts a new thread once the old one has
        // ended.
        settingsFragment.setOnRestartListener { restartEmuThread() }
        // Exit from settings stops playtime first, then lets autosave finish before the thread is
        // dropped, the stop is flagged, the core is shut down and the activity finishes.
        settingsFragment.setOnExitListener {
            PlaytimeTracker.stop(this)
            autoSave.saveThenExit {
                mEmulationThread?.interrupt()
                mEmulationThread = null

                // Flagged before shutdown so the poller does not count the VM thread's death as a
                // driver failure.
                vmStopRequested = true
                NativeApp.shutdown()
                finish()
            }
        }

        // metricsManager was created in setupWindow above, so the init below finds it non-null.
        MetricsManager.notifyChange(gameSettings)
        // Lembre-se de inicializar o MetricsManager após o carregamento da janela
        metricsManager?.init()

        // Checked once at start-up, because the device listener only registers in onResume.
        checkGamepadsChange(this, gameFilename)

        // While the pad is being edited, the core is paused and playtime is paused under EDITOR, a
        // reason separate from the MENU and ACTIVITY pauses used elsewhere.
        EditControllerDialogFragment.setListener { isEditing ->

            if (isEditing) {
                NativeApp.pause()
            } else {
                NativeApp.resume()
            }

            if (isEditing) {
                PlaytimeTracker.pause(PlaytimeTracker.Pause.EDITOR)
            } else {
                PlaytimeTracker.resume(PlaytimeTracker.Pause.EDITOR)
            }
        }

        // The editor can hide the pad while it is open.
        EditControllerDialogFragment.setVisibilityListener {
            hideOrShowGamepad(it)
        }

        // O usuário aguarda 6 segundos para ser considerado como jogando.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // onResume also calls startPlaying; this delayed call covers the first launch once
                // 6000 ms have passed.
                onlineUsersCount.startPlaying(gameId, gameTitle)
            },
            6000,
        )

        // Ao ligar o modo de 2 controles, avisa o core em segundo plano.
        SettingsSaves.onSettingsChanged.add { newSettings ->
            val startThreadPad2 = newSettings.enable2Gamepads && !gameSettings.enable2Gamepads

            // startThreadPad2 was computed against the old settings before this swap. For example,
            // an old value of false and a new value of true give true, while true followed by true
            // gives false, so the core is only told when two-pad mode gets switched on.
            gameSettings = newSettings
            updateOrientation()

            if (startThreadPad2) {
                // The core notification runs on the IO dispatcher, off the main thread.
                lifecycleScope.launch(Dispatchers.IO) {
                    NativeApp.onEnable2GamepadsChanged()
                }
            }
        }

        // Cleared again on back press and in onDestroy.
        PadConfigs.isRunningPCSX2 = true
    }

    /**
     * Prepares the data root, the bundled resources and the memory card keys, boots the native core
     * and then pins the folders, OSD and autosave settings.
     */
    private fun initialize() {
        // Registers a callbacks object that keeps every default, before the core is initialized.
        NativeApp.setCallbacks(object : NativeApp.Callbacks {})

        // Tudo do ARMSX2 mora debaixo de um só raiz:
        //   …/Android/data/<pkg>/files/armsx2v2/
        //   …/Android/data/<pkg>/files/bios/       (BIOS do PS2)
        val externalRoot = getExternalFilesDir(null)
        // Every folder the core owns sits under this directory, which is created if it is missing.
        val dataRoot = File(externalRoot, "armsx2v2").apply { mkdirs() }

        // The migration runs before the resources are copied and before the INI is inspected.
        ArmSX2CoreMigration.run(dataRoot, NativeApp.coreVersion())

        // Copies the packaged resources into dataRoot/resources.
        copyArmSX2V2Resources(applicationContext, File(dataRoot, "resources"))

        // Antes de subir o core: lê as chaves de memory card do INI que nunca recebeu o seed.
        val preSeed = preparePreSeedIni(dataRoot)

        // Path overrides only take effect if they are set before initializeOnce.
        NativeApp.setDataRootOverride(dataRoot.absolutePath)

        // BIOS em externalRoot/bios.
        NativeApp.setBiosFolderOverride(File(externalRoot, "bios").absolutePath)

        // AGORA sobe o core (bios/paths já fixos acima).
        NativeApp.initializeOnce(applicationContext)

        // Regrava as chaves de memory card lidas acima, com o core já vivo.
        for ((key, value) in preSeed) {
            // The type is inferred from the value text. "true" or "FALSE" in any case is written
            // as bool; anything else, even "8", is written as string.
            val type = if (value.equals("true", true) || value.equals("false", true)) "bool" else "string"
            // A failure is logged for that key alone, and the loop goes on with the next one.
            runCatching { NativeApp.setSetting("MemoryCards", key, type, value) }
                .onFailure { Log.e("ArmSX2V2", "failed restoring MemoryCards/$key", it) }
        }

        // Aponta as pastas de Memory Cards e Savestates para {externalRoot}/memcards e sstates.
        runCatching {
            // The folders are set after the memory-card keys are restored, and updateEmuFolders
            // makes the core pick up both paths. A failure here skips the remaining steps of the
            // block.
            NativeApp.setSetting("Folders", "MemoryCards", "string", File(externalRoot, "memcards").absolutePath)
            NativeApp.setSetting("Folders", "Savestates", "string", File(externalRoot, "sstates").absolutePath)
            NativeApp.updateEmuFolders()
            Log.i("ArmSX2V2", "memcards + sstates -> shared with the production engine")
        }.onFailure { Log.e("ArmSX2V2", "failed configuring folders", it) }

        // SDL's JNI and controller manager are set up only after the core is running; the HID
        // manager is acquired with this activity.
        SDLControllerManager.nativeSetupJNI()
        SDLControllerManager.initialize()
        HIDDeviceManager.acquire(this)

        // Sem OSD: mensagens e indicadores desligados.
        runCatching { NativeApp.osdShowAll(false) }
        // Each OSD switch is wrapped on its own, so one failure does not skip the others.
        runCatching { NativeApp.osdShowMessages(false) }
        runCatching { NativeApp.setSetting("EmuCore/GS", "OsdMessagesPos", "int", "0") }
        runCatching { NativeApp.setSetting("EmuCore/GS", "OsdShowIndicators", "bool", "false") }

        // Turn off the core's own autosave and memory card backups.
        runCatching {
            // The core's shutdown and interval autosaves and its memory-card backups are turned
            // off. Saves for this session go through autoSave.
            NativeApp.setSetting("EmuCore", "AutosaveOnShutdown", "bool", "false")
            NativeApp.setSetting("EmuCore", "AutosaveIntervalMinutes", "int", "0")
            NativeApp.setSetting("MemoryCards", "AutoBackup", "bool", "false")
        }.onFailure { Log.e("ArmSX2V2", "failed pinning core autosave off", it) }
    }

    /**
     * Se o `PCSX2-Android.ini` existe mas nunca recebeu o seed (sem `[EmuCore]`), lê as chaves da
     * seção `[MemoryCards]` e move o INI para um `.preseed.bak`, para que o core crie um novo.
     * Retorna as chaves para `initialize()` regravar depois do init; caso contrário, vazio.
     */
    private fun preparePreSeedIni(dataRoot: File): List<Pair<String, String>> {
        // The INI lives directly under dataRoot.
        val ini = File(dataRoot, INI_FILENAME)
        // If the INI is missing, nothing needs carrying over.
        if (!ini.isFile) return emptyList() // primeira execução — o core vai criar

        // If the INI cannot be read, it is left in place and no keys are returned.
        val lines = runCatching { ini.readLines() }.getOrNull() ?: return emptyList()
        // The INI counts as seeded only if some line, trimmed, equals "[EmuCore]" exactly.
        val seedNeverRan = lines.none { it.trim() == "[EmuCore]" }
        if (!seedNeverRan) return emptyList() // seed já rodou antes — intacto

        val mem = ArrayList<Pair<String, String>>()
        var inMem = false
        // Each section header turns collection on only for "[MemoryCards]". Inside it, only lines
        // with '=' after the first character are kept. For example, " Slot = A = B " gives
        // ("Slot", "A = B"), while "=x" and blank lines are skipped. Duplicate keys are all kept,
        // in file order.
        for (raw in lines) {
            val line = raw.trim()
            if (line.startsWith("[")) {
                inMem = (line == "[MemoryCards]")
                continue
            }
            if (inMem) {
                val eq = line.indexOf('=')
                if (eq > 0) mem.add(line.substring(0, eq).trim() to line.substring(eq + 1).trim())
            }
        }

        // Move pra trás (sobrescreve o backup anterior) → o core inicializa fresco e o seed roda.
        val bak = File(dataRoot, "$INI_FILENAME.preseed.bak")
        // renameTo can fail when the target already exists, so any earlier backup is removed
        // first.
        bak.delete()
        // If the rename fails, the INI stays where it is and no keys are returned, so nothing gets
        // re-written after init.
        if (!ini.renameTo(bak)) {
            Log.w("ArmSX2V2", "INI sem [EmuCore], mas não deu para movê-lo — seed continua pulado")
            return emptyList()
        }
        Log.i("ArmSX2V2", "INI sem [EmuCore] (seed nunca rodou): movido para ${bak.name}; ${mem.size} chave(s) de memory card serão regravadas")
        return mem
    }

    /** Aplica `gameSettings` no core antes do boot. */
    private fun applyGameSettingsToCore(): Result<Unit> =
        runCatching {
            // Everything up to commitSettings sits inside one runCatching, so the first call that
            // throws skips all later settings and the commit. GPU values 12, 13 and 14 pick a
            // renderer, and any other value picks auto.
            when (gameSettings.gpu) {
                12 -> NativeApp.renderOpenGL()
                13 -> NativeApp.renderSoftware()
                14 -> NativeApp.renderVulkan()
                else -> NativeApp.renderAuto()
            }
            // Receives the "gpuDriver" extra and a callback that shows a failure toast. The result
            // is kept for the checks after boot.
            gpuDriver = GpuDriverManager.applyBeforeBoot(
                this,
                intent.getStringExtra("gpuDriver"),
            ) {
                Toast.makeText(this, R.string.gpu_driver_failed, Toast.LENGTH_LONG).show()
            }

            // Port 2 gets a pad type only when two-pad mode is on, and "None" otherwise.
            NativeApp.setSetting(
                "Pad2",
                "Type",
                "string",
                if (gameSettings.enable2Gamepads) "DualShock2" else "None",
            )

            if (gameSettings.enable2Gamepads) {

                // The port-2 deadzone and scale values are written only when that pad is enabled.
                NativeApp.setSetting("Pad2", "Deadzone", "float", "0")
                NativeApp.setSetting("Pad2", "AxisScale", "float", "1.33")
                NativeApp.setSetting("Pad2", "ButtonDeadzone", "float", "0")
            }

            NativeApp.setAspectRatio(gameSettings.aspectRatio)
            NativeApp.renderUpscalemultiplier(gameSettings.upscaleMultiplier)
            // mipmapMode 1 sends 0, and any other value sends 1; for example, 0 maps to 1 and 2
            // maps to 1.
            NativeApp.renderMipmap(if (gameSettings.mipmapMode == 1) 0 else 1)
            NativeApp.renderHalfpixeloffset(gameSettings.halfPixel)
            NativeApp.renderPreloading(gameSettings.tPreloading)
            NativeApp.speedhackEecyclerate(gameSettings.eECycleRate)
            NativeApp.speedhackEecycleskip(gameSettings.eECycleSkip)
            NativeApp.speedhackLimitermode(gameSettings.limiterMode)

            NativeApp.setSetting(
                "EmuCore/GS",
                "accurate_blending_unit",
                "int",
                gameSettings.accurateBlending.toString(),
            )
            NativeApp.setSetting(
                "EmuCore/GS",
                "filter",
                "int",
                gameSettings.textureFiltering.toString(),
            )
            NativeApp.setSetting(
                "EmuCore/GS",
                "TriFilter",
                "int",
                gameSettings.trilinearFiltering.toString(),
            )
            // vsyncMode 0 means vsync is off; any other mode turns it on.
            NativeApp.setSetting(
                "EmuCore/GS",
                "VsyncEnable",
                "bool",
                (gameSettings.vsyncMode != 0).toString(),
            )
            // Only vsyncMode 1 disables mailbox presentation, so mode 2 gives vsync with mailbox
            // allowed.
            NativeApp.setSetting(
                "EmuCore/GS",
                "DisableMailboxPresentation",
                "bool",
                (gameSettings.vsyncMode == 1).toString(),
            )
            NativeApp.setZoom(gameSettings.scale)
            NativeApp.setSetting(
                "EmuCore/GS",
                "UserHacks",
                "bool",
                gameSettings.manualHardwareFixes.toString(),
            )
            // The individual hardware-fix keys are written only when manual fixes are on.
            if (gameSettings.manualHardwareFixes) {
                NativeApp.setSetting(
                    "EmuCore/GS",
                    "UserHacks_AutoFlushLevel",
                    "int",
                    gameSettings.hwAutoFlush.toString(),
                )
                NativeApp.setSetting(
                    "EmuCore/GS",
                    "UserHacks_TextureInsideRt",
                    "int",
                    gameSettings.hwTextureInsideRt.toString(),
                )
                NativeApp.setSetting(
                    "EmuCore/GS",
                    "preload_frame_with_gs_data",
                    "bool",
                    gameSettings.hwPreloadFrameData.toString(),
                )
                NativeApp.setSetting(
                    "EmuCore/GS",
                    "UserHacks_CPU_FB_Conversion",
                    "bool",
                    gameSettings.hwCPUFBConversion.toString(),
                )
                NativeApp.setSetting(
                    "EmuCore/GS",
                    "UserHacks_align_sprite_X",
                    "bool",
                    gameSettings.hwAlignSprite.toString(),
                )
            }
            NativeApp.setAffinityMode(gameSettings.affinityMode)
            NativeApp.setInstantVU1(gameSettings.instantVU1)
            NativeApp.setAdpfEnabled(gameSettings.adpfEnabled)

            // Options only known to core 29 and later.
            if (ArmSX2EngineSettings.hasCore29Options(this)) {
                // These keys are written only if hasCore29Options reports that the core knows
                // them.
                NativeApp.setSetting(
                    "EmuCore/Speedhacks",
                    "iopThread",
                    "bool",
                    gameSettings.iopThread.toString(),
                )
                NativeApp.setSetting(
                    "EmuCore/CPU/Recompiler",
                    "EnableVUAot",
                    "bool",
                    ArmSX2EngineSettings.isVuAotEnabled(this).toString(),
                )
                // Per-game cheats; a failing reader leaves them off.
                cheatsAtBoot = runCatching { CheatsRepository.enableFlagFor(this, gameFilename) }
                    .getOrDefault(false)
                // The enable flag read for this filename is what gets written; it is false if the
                // reader threw.
                NativeApp.setSetting("EmuCore", "EnableCheats", "bool", cheatsAtBoot.toString())
            }

            // All the values above are applied together through this commit.
            NativeApp.commitSettings()
        }.onFailure { Log.e("ArmSX2V2", "applyGameSettingsToCore failed", it) }

    /**
     * Configura a janela
     */
    private fun setupWindow() {
        // On Android R and later, the insets controller hides both bars and lets a swipe show them
        // for a moment. Older versions use the legacy immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            val uiOptions = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                )
            window.decorView.systemUiVisibility = uiOptions
        }

        // Orientation comes from gameSettings, which was bound to the filename before this call.
        updateOrientation()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Builds the pad and schedules the VM start one second later.
        setupCleanPad()

        // Inicializar MetricsManager com a view raiz da janela
        val rootView: View = window.decorView.rootView
        // MetricsManager is given the window's root view.
        metricsManager = MetricsManager(rootView, this)
    }

    /** Define a orientação com base nas configurações do jogo */
    private fun updateOrientation() {
        // reverseOrientation picks reverse landscape; otherwise the screen is landscape.
        requestedOrientation =
            if (gameSettings.reverseOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        // Re-hides the bars 300 ms after the orientation request.
        window.decorView.postDelayed({ hideSystemBars() }, 300)
    }

    private fun hideSystemBars() {
        // Matches the R and later branch of setupWindow; the legacy branch adds the layout and
        // sticky-immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        }
    }

    private fun setupCleanPad() {
        // Routes each pad event. A player above 0 goes to port 1 only when two-pad mode is on, and
        // everything else goes to the default pad. For example, player 1 with two-pad mode off
        // drives the first pad.
        cleanPadManager = CleanPadManager(
            this,
            window.decorView.rootView,
            lifecycle,
        ) { player, ps2PadKey, keyCode, pressed ->

            if (player > 0 && gameSettings.enable2Gamepads) {
                NativeApp.setPadButtonForPort(1, ps2PadKey, keyCode, pressed)
            } else {
                NativeApp.setPadButton(ps2PadKey, keyCode, pressed)
            }

            // Every pad event, for either port, is reported to the playtime tracker.
            PlaytimeTracker.onPadInput(ps2PadKey, keyCode, pressed)
        }.apply {
            // CleanPad's dial sizes and positions come from the per-title config.
            dialConfigProvider = CleanPadConfigBridge()
            // Runs after dialConfigProvider is assigned, because apply sets the provider first.
            init(gameFilename)
        }

        // Aguardar o CleanPadManager estar pronto antes de iniciar o thread do jogo.
        val timer = Timer()
        // Fires once on the Timer's own thread after 1000 ms. It posts startEmuThread to the main
        // looper and then cancels the timer thread.
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    Handler(Looper.getMainLooper()).post { startEmuThread() }
                    timer.cancel()
                }
            },
            1000,
        )
    }

    /** Oculta ou mostra o gamepad na thread principal */
    private fun hideOrShowGamepad(hide: Boolean) {
        // Can be called from any thread; the visibility change always runs on the main dispatcher.
        lifecycleScope.launch(Dispatchers.Main) {
            gamepadLayout?.visibility = if (hide) View.GONE else View.VISIBLE
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // The pad sees motion events first and consumes them when it handles them.
        if (cleanPadManager?.handleGenericMotionEvent(event) == true) {
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        // este truque evita que dispositivos com teclado externo interfiram
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.deviceId > 0) {
            return true
        }

        // Keys the pad does not consume fall through to the default dispatch.
        if (cleanPadManager?.handleKeyEvent(event) == true) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    private fun setSurfaceView(surfaceView: ArmSX2V2SDLSurface) {
        // If fl_board is missing, no surface is attached.
        val flBoard = findViewById<FrameLayout>(R.id.fl_board)
        if (flBoard != null) {
            if (flBoard.childCount > 0) {
                flBoard.removeAllViews()
            }
            flBoard.addView(surfaceView)
        }
    }

    /** Inicia o emuThread */
    fun startEmuThread() {
        // Does nothing while the previous VM thread is still live, which is why restart waits for
        // the old thread to end.
        if (isThread()) return
        // Cleared before the new thread starts, so a later death of this thread can count as a
        // boot failure.
        vmStopRequested = false
        // Passes an empty path when booting into the BIOS.
        mEmulationThread = Thread { NativeApp.runVMThread(gameFilePath) }
        mEmulationThread?.start()
        // Polling starts right away and captures the thread created just above.
        applyRuntimeSettingsWhenRunning()
        // The save is restored only while the activity is at least RESUMED and the settings menu
        // is not added.
        autoSave.restoreWhenReady {
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !settingsFragment.isAdded
        }
    }

    /**
     * Waits until the game is running, then re-applies the runtime settings (speed, FPS cap, frame
     * skip), reports the outcome of the GPU driver pick and hands the game serial on. If the game
     * never starts, a VM thread that died on its own counts as a failed boot of the chosen driver.
     */
    private fun applyRuntimeSettingsWhenRunning() {
        // Stops the poller of any earlier session.
        runtimeSettingsJob?.cancel()
        // Captured here so the checks below compare against the thread this call started.
        val vmThread = mEmulationThread
        // Runs in lifecycleScope on the main thread, and only the polling loop moves to IO.
        runtimeSettingsJob = lifecycleScope.launch {
            // Records whether the engine ever reported a non-negative frame rate. A VM that got
            // that far does not count as a failed driver boot.
            val stateReached = Ref.BooleanRef()
            // Poll the engine until frames come in, the VM thread dies or the timeout runs out.
            val running = withContext(Dispatchers.IO) {
                var waited = 0L
                // With 500 ms between polls and a 60000 ms limit, this gives at most 120 checks.
                while (waited < RUNNING_TIMEOUT_MS) {
                    if (vmThread == null || !vmThread.isAlive) return@withContext false
                    val fps = NativeApp.getFPS()
                    if (fps >= 0f) stateReached.element = true
                    // A rate of 0 means the state was reached but the game is not running yet, so
                    // polling continues.
                    if (fps > 0f) return@withContext true
                    delay(RUNNING_POLL_MS)
                    waited += RUNNING_POLL_MS
                }
                false
            }
            if (!running) {
                Log.i("ArmSX2V2", "game did not start in time, runtime settings not applied")
                // Only a VM thread of this session that died without being stopped counts.
                val failedDriver = gpuDriver
                // Short-circuit order means onBootFailed is only called when every earlier
                // condition holds, and its return value decides whether the reopen toast is shown.
                if (
                    vmThread != null &&
                    !vmThread.isAlive &&
                    mEmulationThread === vmThread &&
                    !vmStopRequested &&
                    !stateReached.element &&
                    failedDriver != null &&
                    GpuDriverManager.onBootFailed(this@ArmSX2V2EmulationActivity, failedDriver)
                ) {
                    Toast.makeText(
                        this@ArmSX2V2EmulationActivity,
                        R.string.gpu_driver_failed_reopen,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                return@launch
            }
            // Takes a snapshot, so all four values come from the same settings object even if the
            // change listener swaps gameSettings meanwhile.
            val saved = gameSettings
            runCatching {
                NativeApp.speedhackLimitermode(saved.limiterMode)
                NativeApp.setNominalSpeed(saved.nominalSpeed)
                // A disabled cap is sent as 0.
                NativeApp.setFpsCap(if (saved.fpsCapEnabled) saved.fpsCap else 0)
                NativeApp.setFrameSkip(saved.frameSkip)
            }
                .onFailure { Log.e("ArmSX2V2", "applying runtime settings failed", it) }

            // The game is running: report the outcome of the driver pick.
            gpuDriver?.let { driver ->
                if (GpuDriverManager.statusAfterBoot(this@ArmSX2V2EmulationActivity, driver)) {
                    // If statusAfterBoot is true, the driver is announced and waitForDriverSession
                    // runs as a child of this job. Otherwise the session is marked stable and the
                    // failure toast is shown.
                    Toast.makeText(
                        this@ArmSX2V2EmulationActivity,
                        R.string.gpu_drivers_on,
                        Toast.LENGTH_SHORT,
                    ).show()
                    launch { waitForDriverSession(this@ArmSX2V2EmulationActivity) }
                } else {
                    GpuDriverManager.onSessionStable(this@ArmSX2V2EmulationActivity)
                    Toast.makeText(this@ArmSX2V2EmulationActivity, R.string.gpu_driver_failed, Toast.LENGTH_LONG)
                        .show()
                }
            }
            // Game-serial hook, gated like the core-29 options.
            if (ArmSX2EngineSettings.hasCore29Options(this@ArmSX2V2EmulationActivity)) {
                // An empty serial, or one that throws, skips the hook; onGameSerialReady then runs
                // on IO.
                runCatching { NativeApp.getGameSerial() }.getOrNull()?.takeIf(String::isNotEmpty)?.let { serial ->
                    withContext(Dispatchers.IO) {
                        onGameSerialReady(
                            activity = this@ArmSX2V2EmulationActivity,
                            context = this@ArmSX2V2EmulationActivity,
                            serial = serial,
                        )
                    }
                }
            }
            // Only in debuggable builds. The loop lasts until this job is cancelled, either by the
            // next poller or when the lifecycle ends.
            if (isDebuggable()) logPerformanceWhileRunning()
        }
    }

    /**
     * Kotlin evaluates the infix and before !=, so the result is true exactly when the debuggable
     * bit is set.
     */
    private fun isDebuggable(): Boolean = 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE

    /**
     * Logs the engine's live counters every 5 s while playing (logcat tag `ArmSX2Perf`).
     */
    private suspend fun logPerformanceWhileRunning() {
        // Each line is read and logged inside its own runCatching, so a failing counter only drops
        // that one line.
        while (true) {
            delay(5_000)
            runCatching {
                val line = String.format(
                    Locale.US,
                    "fps=%.1f speed=%.0f%% ee=%.0f%% gs=%.0f%% gpu=%.0f%%",
                    NativeApp.getFPS(),
                    NativeApp.getEmuSpeedPercent(),
                    NativeApp.getCpuThreadUsage(),
                    NativeApp.getGsThreadUsage(),
                    NativeApp.getGpuUsage(),
                )
                Log.i("ArmSX2Perf", line)
            }
        }
    }

    /** Encerra a VM e inicia uma nova thread de emulação depois que a antiga termina */
    private fun restartEmuThread() {
        // Any pending restore is cancelled and the stop is flagged before shutdown, so neither
        // acts on the old VM.
        autoSave.cancelRestore()
        vmStopRequested = true
        NativeApp.shutdown()
        val oldThread = mEmulationThread
        // A helper thread waits on the old VM so the main thread does not block; a null old thread
        // skips the join.
        Thread {
            oldThread?.join()
            runOnUiThread {
                // Clears the field only if it still holds the old thread, so a thread started in
                // the meantime is kept.
                if (mEmulationThread === oldThread) mEmulationThread = null
                startEmuThread()
            }
        }.start()
    }

    /** Settings button: fades after 2 s and opens the settings menu. */
    private fun makeButtonTouch() {
        val settingsButton = findViewById<View>(R.id.settings)!!
        // The button fades to 0.42 alpha 2000 ms after creation.
        Handler(Looper.getMainLooper()).postDelayed({ settingsButton.alpha = 0.42f }, 2000)

        settingsButton.setOnClickListener {
            // The pause comes before the check, so a click while the menu is already shown still
            // pauses the core.
            NativeApp.pause()
            if (!settingsFragment.isAdded && !settingsFragment.isVisible) {
                try {
                    // showNow can throw IllegalStateException; the error is logged and playtime
                    // stays unpaused.
                    settingsFragment.showNow(supportFragmentManager, "settings")
                    PlaytimeTracker.pause(PlaytimeTracker.Pause.MENU)
                } catch (e: IllegalStateException) {
                    Log.e("ArmSX2V2", "Settings fragment already shown: ${e.message}")
                }
            }
        }
    }

    private fun copyAssetAll(context: Context, srcPath: String) {
        val assetManager = context.assets

        try {
            // The destination mirrors the asset path under the external files dir.
            val outPath = context.getExternalFilesDir(null)?.absolutePath + File.separator + srcPath
            val assets = assetManager.list(srcPath)

            if (assets != null) {
                // list returns an empty array for a file asset, which is then copied only if it
                // does not already exist.
                if (assets.isEmpty()) { // É arquivo
                    copyFile(context, srcPath, outPath)
                } else { // É pasta
                    val dir = File(outPath)
                    if (!dir.exists()) {
                        // Creates one level only; the parent already exists because the recursion
                        // goes top-down.
                        dir.mkdir()
                    }
                    for (asset in assets) {
                        copyAssetAll(context, srcPath + File.separator + asset)
                    }
                }
            }
        } catch (e: IOException) {
            // Falhas de leitura dos assets são ignoradas
        }
    }

    /**
     * Copies the bundled ArmSX2 resources into [destDir]. Existing files are kept, except shaders,
     * the game DB, the overrides and the controller DB; when the app build changed since the last
     * complete copy (stamp mismatch), everything is overwritten. The stamp is written only after a
     * copy without failures.
     */
    private fun copyArmSX2V2Resources(context: Context, destDir: File) {
        val assets = context.assets
        val stamp = File(destDir, RESOURCES_STAMP)
        // A null stamp means buildChanged is false, so only missing files and the
        // always-overwritten ones are copied.
        val currentStamp = resourcesStamp(context)
        // True when the saved stamp is missing, cannot be read, or differs; for example, a saved
        // "42-1000" against a current "43-2000".
        val buildChanged = currentStamp != null &&
            runCatching { stamp.readText().trim() }.getOrNull() != currentStamp
        val copyFailed = Ref.BooleanRef()

        fun copyRecursive(path: String, dest: File) {
            try {
                // A null listing ends this branch without copying anything.
                val entries = assets.list(path) ?: return

                if (entries.isNotEmpty()) {
                    // Directory asset
                    dest.mkdirs()
                    for (entry in entries) {
                        copyRecursive("$path/$entry", File(dest, entry))
                    }
                    return
                }

                // File asset — these are always overwritten; others only on a new build or if missing
                val alwaysOverwrite = path.contains("shaders") ||
                    path.contains("GameIndex") ||
                    path.contains("armsx2_overrides") ||
                    path.contains("game_controller_db")
                // Any other file that already exists is kept unless the build changed.
                if (!buildChanged && !alwaysOverwrite && dest.exists()) return

                dest.parentFile?.mkdirs()
                assets.open(path).use { input ->
                    dest.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (e: IOException) {
                // A single failure keeps the stamp from being written, so the next launch repeats
                // the full copy.
                copyFailed.element = true
                Log.w("ArmSX2V2", "failed to copy asset $path", e)
            }
        }

        copyRecursive("armsx2v2_resources", destDir)

        // The stamp is written only after a changed build was copied with no failures.
        if (buildChanged && !copyFailed.element) {
            // currentStamp is non-null here because buildChanged requires it.
            runCatching { stamp.writeText(currentStamp!!) }
            Log.i("ArmSX2V2", "resources refreshed for app build $currentStamp")
        }
    }

    /** The bundled resources' identity: package version code and last update time. */
    private fun resourcesStamp(context: Context): String? = runCatching {
        // The stamp joins the version code and the last update time, for example "43-2000". Any
        // lookup error gives null.
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from Android P onward; earlier versions use the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
        "$code-${pi.lastUpdateTime}"
    }.getOrNull()

    private fun copyFile(context: Context, srcFile: String?, destFile: String?) {
        val file = destFile?.let { File(it) }
        // Copies only when the destination is known and does not exist yet.
        if (file?.exists() == false) {
            var input: InputStream? = null
            var output: FileOutputStream? = null
            try {
                input = context.assets.open(srcFile ?: "")
                output = FileOutputStream(destFile ?: "")
                input.copyTo(output)
                output.flush()
            } catch (e: IOException) {
                // A failed copy is logged and skipped.
                Log.w("ArmSX2V2", "copyFile failed: $srcFile", e)
            } finally {
                // Both streams are closed whether or not the copy succeeded.
                input?.close()
                output?.close()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Visible again.
        runCatching { NativeApp.setAppBackgrounded(false) }
    }

    override fun onStop() {
        super.onStop()
        // No longer visible.
        runCatching { NativeApp.setAppBackgrounded(true) }
    }

    override fun onResume() {
        super.onResume()
        // The ACTIVITY pause reason is cleared, and key state is reset before the core resumes.
        PlaytimeTracker.resume(PlaytimeTracker.Pause.ACTIVITY)
        NativeApp.resetKeyStatus()
        // The core stays paused while the settings menu is added.
        if (!settingsFragment.isAdded) NativeApp.resume()
        // Device changes are only tracked between here and onPause.
        inputManager.registerInputDeviceListener(this, null)
        onlineUsersCount.startPlaying(gameId, gameTitle)

        hideSystemBars()
        cleanPadManager?.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        }
    }

    /**
     * Mirrors onResume: playtime, pad and key state, the core, the device listener and presence
     * all stop here.
     */
    override fun onPause() {
        super.onPause()
        PlaytimeTracker.pause(PlaytimeTracker.Pause.ACTIVITY)
        cleanPadManager?.release()
        NativeApp.resetKeyStatus()
        NativeApp.pause()
        inputManager.unregisterInputDeviceListener(this)
        onlineUsersCount.stopPlaying()
    }

    override fun onInputDeviceAdded(deviceId: Int) {
        // Every device event, whatever its id, re-runs the same check for this game.
        checkGamepadsChange(this, gameFilename)
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        checkGamepadsChange(this, gameFilename)
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        checkGamepadsChange(this, gameFilename)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Salva (se preciso) e encerra o motor antes de fechar a tela.
        PlaytimeTracker.stop(this)
        // Runs after autosave finishes. onDestroy, reached through finish, repeats most of this
        // cleanup.
        autoSave.saveThenExit {
            cleanPadManager?.destroy()
            cleanPadManager = null
            mEmulationThread?.interrupt()
            mEmulationThread = null
            vmStopRequested = true
            NativeApp.shutdown()
            onlineUsersCount.stopPlaying()
            onlineUsersCount.setUserOffline()
            PadConfigs.isRunningPCSX2 = false
            finish()
        }
    }

    override fun onDestroy() {
        // The driver session is marked stable before super.onDestroy.
        PlaytimeTracker.stop(this)
        GpuDriverManager.onSessionStable(this)
        super.onDestroy()
        cleanPadManager?.destroy()
        cleanPadManager = null
        mEmulationThread?.interrupt()
        mEmulationThread = null
        onlineUsersCount.stopPlaying()
        onlineUsersCount.setUserOffline()
        PadConfigs.isRunningPCSX2 = false
        NativeApp.resetKeyStatus()
        vmStopRequested = true
        NativeApp.shutdown()

        // Ends the whole process, so static listener lists and flags left in this process do not
        // carry over.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    companion object {
        private const val TAG = "ArmSX2V2"

        /** Intent extra (Boolean): boot straight into the BIOS, without a game. */
        const val EXTRA_BOOT_TO_BIOS = "bootToBios"

        /** The engine's primary config file. */
        private const val INI_FILENAME = "PCSX2-Android.ini"
        /**
         * Poll interval for the frame-rate check.
         */
        private const val RUNNING_POLL_MS = 500L
        /**
         * Together with the 500 ms poll interval, this 60000 ms limit allows 120 polls before
         * giving up.
         */
        private const val RUNNING_TIMEOUT_MS = 60_000L
        /** Stamp of the app build the resources were last fully copied for. */
        private const val RESOURCES_STAMP = ".norvinia_resources_stamp"
    }
}
