/*
 * Boots and runs one game on the default engine, then tears it down again. onCreate sets the
 * engine flags in NativeAppBridge and reads the intent into path, name and id. It creates the
 * autosave, playtime and online-count helpers and adds the render surface. It builds the CleanPad
 * overlay, which routes pad input to NativeApp, and registers lambdas on static listener lists
 * that onDestroy must remove. The VM starts on its own thread a second after the pad is built.
 * Pausing, the settings menu and the pad editor pause the core and the playtime count, each with
 * its own pause reason.
 */
package app.norvinia.ps2.emulation

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.EditControllerDialogFragment
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.OnlineUsersCount
import app.norvinia.ps2.settings.SettingsFragment
import app.norvinia.ps2.settings.SettingsSaves
import app.norvinia.ps2.settings.views.MetricsManager
import app.norvinia.ps2.user.playtime.PlaytimeTracker

import java.io.File

/**
 * Plays a game on the default engine ([NativeApp]): the counterpart of ArmSX2V2EmulationActivity,
 * with the same extras (gameFileName, gameId, gameTitle, autoSave, gpuDriver, loadSavePath,
 * loadSaveSlot, loadSaveAdvanced, bootToBios) plus "gamePath", the full path
 * VirtualMachineManager.launchGame passes. The per-game profile goes to the core through
 * [NativeAppBridge]. It runs in the app's own process, so it removes its listeners on destroy
 * instead of ending the process.
 */
class EmulationActivity : AppCompatActivity() {

    /**
     * Set only by startEmuThread. Its isAlive check keeps a second VM thread from starting while
     * one still runs.
     */
    @Volatile
    private var emuThread: Thread? = null

    private var gameFilePath = ""
    private var gameFilename = ""
    private var gameTitle = ""
    private var gameId = 0

    private var gameSettings = SettingsSaves()
    private val onlineUsersCount = OnlineUsersCount()
    private lateinit var autoSave: AutoSaveController
    private var cleanPadManager: CleanPadManager? = null
    private var metricsManager: MetricsManager? = null
    private var settingsFragment = SettingsFragment()

    /**
     * Kept in a field so the same instance can be removed with -= in onDestroy. It posts to the UI
     * thread, so any caller's thread will do.
     */
    private val hideGamepad: (Boolean) -> Unit = { hide ->
        runOnUiThread { findViewById<View>(R.id.game_pad_layout)?.visibility = if (hide) View.GONE else View.VISIBLE }
    }
    private val padChanged: () -> Unit = { cleanPadManager?.setPositions() }
    /**
     * A new profile replaces the local copy and takes effect at once for the screen orientation.
     */
    private val settingsChanged: (SettingsSaves) -> Unit = { gameSettings = it; updateOrientation() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emulation)

        // Set before anything else reads the bridge. onDestroy clears engineKnown again.
        NativeAppBridge.useArmSX2 = false
        NativeAppBridge.engineKnown = true

        // Booting to the BIOS runs no game: no autosave, no requested save, path "".
        val bootToBios = intent.getBooleanExtra("bootToBios", false)
        // The elvis applies inside the else branch: booting to the BIOS gives "", otherwise the
        // "gamePath" extra, otherwise filesDir/games/<gameFileName>.
        gameFilePath = if (bootToBios) "" else intent.getStringExtra("gamePath")
            ?: File(File(filesDir, "games"), intent.getStringExtra("gameFileName") ?: "").absolutePath
        // This name keys the per-game settings, the pad layout and the settings fragment, so the
        // BIOS gets its own entry under "bios".
        gameFilename = if (bootToBios) "bios" else File(gameFilePath).name
        gameId = intent.getIntExtra("gameId", 0)
        gameTitle = intent.getStringExtra("gameTitle") ?: ""
        NativeAppBridge.appGameTitle = gameTitle
        // VirtualMachineManager passes no autoSave extra; the app setting stands in for it.
        autoSave = AutoSaveController(
            this,
            !bootToBios && intent.getBooleanExtra(AutoSaveController.EXTRA_ENABLED, AppSettings.isAutoSaveEnabled(this)),
            if (bootToBios) null else AutoSaveController.requestedSave(intent, false),
        )
        if (!bootToBios) PlaytimeTracker.start(this, gameId)
        onlineUsersCount.setUserOnline(this)

        // The core is initialised before the per-game profile is applied to it.
        NativeApp.initializeOnce(applicationContext)
        gameSettings.currentGameFilename = gameFilename
        gameSettings.applyGameSettings(this)

        updateOrientation()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        supportActionBar?.hide()

        findViewById<FrameLayout>(R.id.fl_board)?.addView(ArmSX2V2SDLSurface(this))

        // Player 0 always goes to the default port. A higher player number reaches port 1 only
        // when two gamepads are enabled. For example, player 1 with the setting off still drives
        // the first pad. Every event is also counted for playtime.
        cleanPadManager = CleanPadManager(this, window.decorView.rootView, lifecycle) { player, ps2PadKey, keyCode, pressed ->
            if (player > 0 && gameSettings.enable2Gamepads) {
                NativeApp.setPadButtonForPort(1, ps2PadKey, keyCode, pressed)
            } else {
                NativeApp.setPadButton(ps2PadKey, keyCode, pressed)
            }
            PlaytimeTracker.onPadInput(ps2PadKey, keyCode, pressed)
        }.apply {
            // The provider must be set before init, which loads the positions for gameFilename.
            dialConfigProvider = CleanPadConfigBridge()
            init(gameFilename)
        }
        // These lists outlive the activity, so each registration here has a matching removal in
        // onDestroy.
        CleanPadManager.onChangedListener += padChanged
        CleanPadManager.hideGamepadListener += hideGamepad
        SettingsFragment.hideGamepadListener += hideGamepad
        SettingsSaves.onSettingsChanged += settingsChanged
        EditControllerDialogFragment.setVisibilityListener(hideGamepad)
        // The editor open pauses both the core and the playtime count under the EDITOR reason.
        // Closing it lifts only that reason.
        EditControllerDialogFragment.setListener { editing ->
            if (editing) NativeApp.pause() else NativeApp.resume()
            if (editing) PlaytimeTracker.pause(PlaytimeTracker.Pause.EDITOR) else PlaytimeTracker.resume(PlaytimeTracker.Pause.EDITOR)
        }

        metricsManager = MetricsManager(window.decorView.rootView, this)
        // The profile is handed over before init, so the overlay starts with this game's settings.
        MetricsManager.notifyChange(gameSettings)
        metricsManager?.init()

        settingsFragment = SettingsFragment.newInstance(true, gameFilename)
        settingsFragment.setOnRestartListener { restartEmuThread() }
        settingsFragment.setOnExitListener { exitGame() }
        // Every tap pauses the core, but the fragment is shown only when it is not already added.
        // onResume leaves the core paused while it stays added.
        findViewById<View>(R.id.settings)?.setOnClickListener {
            NativeApp.pause()
            if (!settingsFragment.isAdded) {
                settingsFragment.showNow(supportFragmentManager, "settings")
                PlaytimeTracker.pause(PlaytimeTracker.Pause.MENU)
            }
        }

        // The pad is built first; the game boots a second later, like the ArmSX2 activity.
        window.decorView.postDelayed({ if (!isFinishing) startEmuThread() }, 1000)
    }

    private fun startEmuThread() {
        if (emuThread?.isAlive == true) return
        emuThread = Thread { NativeApp.runVMThread(gameFilePath) }.apply { start() }
        // The restore is gated on this condition: the activity is resumed and the settings menu is
        // closed.
        autoSave.restoreWhenReady {
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !settingsFragment.isAdded
        }
    }

    /**
     * The pending restore is cancelled first so it cannot target the dying VM. Joining the old
     * thread happens off the UI thread. The new thread starts only after the old one ends,
     * otherwise the isAlive guard would skip the start.
     */
    private fun restartEmuThread() {
        autoSave.cancelRestore()
        NativeApp.shutdown()
        val old = emuThread
        Thread {
            old?.join()
            runOnUiThread { if (!isFinishing) startEmuThread() }
        }.start()
    }

    /** Saves the autosave slot (when on), then stops the VM and closes. */
    private fun exitGame() {
        // Shutdown and finish run only in the callback, after the autosave slot has been written.
        PlaytimeTracker.stop(this)
        autoSave.saveThenExit {
            NativeApp.shutdown()
            finish()
        }
    }

    /**
     * Back takes the same path as the menu's exit, so the autosave still runs.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = exitGame()

    private fun updateOrientation() {
        requestedOrientation = if (gameSettings.reverseOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * From API 30 the insets controller hides the bars. Older versions use the deprecated
     * immersive-sticky flags.
     */
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Bars swiped in stay visible until hidden again, so they are re-hidden whenever focus
     * returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /**
     * The pad manager sees controller motion first. Only events it does not consume reach the
     * views.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        cleanPadManager?.handleGenericMotionEvent(event) == true || super.dispatchGenericMotionEvent(event)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keeps an external keyboard's centre key from reaching the views.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.deviceId > 0) return true
        return cleanPadManager?.handleKeyEvent(event) == true || super.dispatchKeyEvent(event)
    }

    /**
     * Key state is cleared before resuming, so a button held while paused does not come back
     * pressed.
     */
    override fun onResume() {
        super.onResume()
        PlaytimeTracker.resume(PlaytimeTracker.Pause.ACTIVITY)
        NativeApp.resetKeyStatus()
        // The core stays paused while the settings menu is open.
        if (!settingsFragment.isAdded) NativeApp.resume()
        onlineUsersCount.startPlaying(gameId, gameTitle)
    }

    /**
     * Held pad keys are released and cleared before the core pauses.
     */
    override fun onPause() {
        super.onPause()
        PlaytimeTracker.pause(PlaytimeTracker.Pause.ACTIVITY)
        cleanPadManager?.release()
        NativeApp.resetKeyStatus()
        NativeApp.pause()
        onlineUsersCount.stopPlaying()
    }

    override fun onDestroy() {
        PlaytimeTracker.stop(this)
        super.onDestroy()
        CleanPadManager.onChangedListener -= padChanged
        CleanPadManager.hideGamepadListener -= hideGamepad
        SettingsFragment.hideGamepadListener -= hideGamepad
        SettingsSaves.onSettingsChanged -= settingsChanged
        // The editor dialog holds single listeners rather than lists, so they are replaced with
        // no-ops to drop this activity.
        EditControllerDialogFragment.setVisibilityListener { }
        EditControllerDialogFragment.setListener { }
        cleanPadManager?.destroy()
        cleanPadManager = null
        onlineUsersCount.stopPlaying()
        onlineUsersCount.setUserOffline()
        NativeApp.resetKeyStatus()
        // The process lives on, so the core is shut down here.
        NativeApp.shutdown()
        emuThread = null
        // The app's process lives on: the engine is read from the setting again.
        NativeAppBridge.engineKnown = false
    }
}
