/*
 * Shows the in-game settings as a full-screen dialog. onCreate pauses the native core and loads
 * the game's profile into settingsSaves. The Compose Menu lets each page edit that same object. On
 * close, onDismiss hands it back through SettingsSaves.notifySettingsChanged, then resumes
 * playtime counting and the core. Restart and Exit dismiss the dialog and then call the listeners
 * the host set. Two shared listener lists in the companion carry Bluetooth permission and
 * gamepad-visibility news to other parts.
 */
package app.norvinia.ps2.settings

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.norvinia.cleanpad.EditControllerDialogFragment
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.settings.views.CheatsSettings
import app.norvinia.ps2.settings.views.EmulationSettings
import app.norvinia.ps2.settings.views.GameController
import app.norvinia.ps2.settings.views.GameSaves
import app.norvinia.ps2.settings.views.MemoryCardSettings
import app.norvinia.ps2.settings.views.OnScreenSettings
import app.norvinia.ps2.settings.views.SettingsMenuItem
import app.norvinia.ps2.settings.views.SettingsMenuLayout
import app.norvinia.ps2.settings.views.SettingsPalette
import app.norvinia.ps2.user.playtime.PlaytimeTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The in-game settings menu: a rail of pages (emulation, controller, cheats, saves, memory cards,
 * metrics) for the running game's profile, plus Restart and Exit. The core stays paused while it
 * is shown; with applySettings each change also goes to the running core.
 */
class SettingsFragment : DialogFragment() {

    /**
     * These lists live in the companion, so they outlast every dialog instance, and entries stay
     * until someone removes them.
     */
    companion object {
        private const val ARG_APPLY = "applySettings"
        private const val ARG_GAME = "gameFilename"

        /** Told whether the on-screen pad should hide (a gamepad is in use). */
        val hideGamepadListener = mutableListOf<(Boolean) -> Unit>()

        /** Told whether the Bluetooth permission (needed to list gamepads) is granted. */
        val bluetoothPermissionListener = mutableListOf<(Boolean) -> Unit>()

        /**
         * The options travel in the arguments Bundle, so they survive the fragment being recreated
         * by the system.
         */
        fun newInstance(applySettings: Boolean, gameFilename: String): SettingsFragment =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_APPLY, applySettings)
                    putString(ARG_GAME, gameFilename)
                }
            }
    }

    /**
     * The one profile object every page edits; it is handed back on dismiss and before a restart.
     */
    private val settingsSaves = SettingsSaves()
    private var onRestart: (() -> Unit)? = null
    private var onExit: (() -> Unit)? = null

    /**
     * Without arguments, changes are applied live and the "default" profile is used.
     */
    private val applySettings get() = arguments?.getBoolean(ARG_APPLY, true) ?: true
    private val gameFilename get() = arguments?.getString(ARG_GAME) ?: "default"

    /**
     * onResume runs again after the permission prompt closes, so this flag limits the prompt to
     * once per dialog instance instead of asking again after a denial.
     */
    private var bluetoothAsked = false

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires
     * registration before the fragment is created.
     */
    private val bluetoothPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notifyBluetooth(granted)
        }

    fun setOnRestartListener(listener: () -> Unit) {
        onRestart = listener
    }

    fun setOnExitListener(listener: () -> Unit) {
        onExit = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_FullScreen)
        // The core pauses as soon as the menu is created; onDismiss resumes it.
        NativeAppBridge.pause()
        // The game's profile (or "default"), read fresh from the file on every opening.
        settingsSaves.currentGameFilename = gameFilename
        settingsSaves.applyGameSettings(requireContext(), apply = applySettings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // A fixed id lets the ComposeView's saved state be restored.
            id = R.id.compose_view
            // Disposes the composition when the fragment's view tree lifecycle ends, not when the
            // window detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { Menu() }
        }

    override fun onResume() {
        super.onResume()
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); on older versions,
        // or once granted, the listeners hear true on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (!bluetoothAsked) {
                bluetoothAsked = true
                bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            notifyBluetooth(true)
        }
    }

    /**
     * A copy is iterated, so a listener may remove itself while being notified.
     */
    private fun notifyBluetooth(granted: Boolean) {
        bluetoothPermissionListener.toList().forEach { it(granted) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The activity keeps its own copy of the settings and re-applies it on restart; hand it
        // the edited profile.
        SettingsSaves.notifySettingsChanged(settingsSaves)
        // Playtime counting resumes its MENU pause before the core starts running again.
        PlaytimeTracker.resume(PlaytimeTracker.Pause.MENU)
        NativeAppBridge.resume()
    }

    @androidx.compose.runtime.Composable
    private fun Menu() {
        // Index of the shown page, 0 to 5; held with remember only, so a recreated dialog opens on
        // the Emulation page.
        var selected by remember { mutableIntStateOf(0) }
        val titles = listOf(
            stringResource(R.string.settings_menu_emulation),
            stringResource(R.string.settings_menu_controller),
            stringResource(R.string.settings_menu_cheats),
            stringResource(R.string.settings_menu_saves),
            stringResource(R.string.settings_menu_memcard),
            stringResource(R.string.settings_menu_metrics),
        )
        val icons = listOf(
            R.drawable.dislay_settings, R.drawable.game_controller_ic, R.drawable.cheats_icon,
            R.drawable.save_ic, R.drawable.memory_card_ic, R.drawable.metrics_ic,
        )
        val colors = listOf(
            SettingsPalette.screen, SettingsPalette.controls, SettingsPalette.speed,
            SettingsPalette.graphics, SettingsPalette.system, SettingsPalette.performance,
        )
        // titles, icons and colors are parallel lists: index i of each builds page i, and the same
        // i picks the page in the when below, so a reorder must change all four together.
        val pages = titles.indices.map { i -> SettingsMenuItem(titles[i], icons[i], colors[i]) { selected = i } }
        val actions = listOf(
            SettingsMenuItem(stringResource(R.string.settings_menu_restart), R.drawable.refresh, Style.Color.primary) {
                // The restarted game takes its settings from the activity's copy: update it first.
                SettingsSaves.notifySettingsChanged(settingsSaves)
                // settingsSaves is handed over here before the restart, and again from onDismiss.
                dismiss()
                onRestart?.invoke()
            },
            SettingsMenuItem(stringResource(R.string.settings_menu_exit), R.drawable.ic_exit, SettingsPalette.danger) {
                dismiss()
                onExit?.invoke()
            },
        )
        SettingsMenuLayout(pages = pages, selected = selected, actions = actions) {
            // Each branch matches the page built at the same index above.
            when (selected) {
                0 -> EmulationSettings(settingsSaves, applySettings)
                // Editing the pad layout leaves this menu: openPadEditor closes it and shows the
                // editor.
                1 -> GameController(settingsSaves) { openPadEditor() }
                2 -> CheatsSettings(gameFilename)
                3 -> GameSaves(onSave = ::saveState, onLoad = ::loadState)
                4 -> MemoryCardSettings(isArmSX2Engine = NativeAppBridge.useArmSX2)
                5 -> OnScreenSettings(settingsSaves)
            }
        }
    }

    private fun openPadEditor() {
        // The manager is taken before dismiss, so the editor is shown through the manager this
        // dialog belonged to.
        val fm = parentFragmentManager
        dismiss()
        // The editor receives the same game's profile name as this menu.
        EditControllerDialogFragment.newInstance(gameFilename).show(fm, "editController")
    }

    private fun saveState(slot: Int, done: (Boolean) -> Unit) {
        // The application context is taken up front because the upload can run after the dialog is
        // gone.
        val app = requireContext().applicationContext
        lifecycleScope.launch {
            // The native save runs on IO, and any exception counts as failure, so done always gets
            // a boolean.
            val ok = withContext(Dispatchers.IO) { runCatching { NativeAppBridge.saveStateToSlot(slot) }.getOrDefault(false) }
            // lifecycleScope uses the main dispatcher, so done runs on the main thread; the upload
            // that follows uses its own IO scope, so closing the dialog does not cancel it.
            done(ok)
            // The written slot goes to Drive too, while Drive sync is on.
            if (ok) CoroutineScope(Dispatchers.IO).launch { DriveWork().uploadSaveStateSlot(app, slot) }
        }
    }

    /** A loaded state continues at once, so the menu closes after a successful load. */
    private fun loadState(entry: NativeAppBridge.SaveEntry, done: (Boolean) -> Unit) {
        lifecycleScope.launch {
            // As with saving, the load runs on IO and an exception becomes false.
            val ok = withContext(Dispatchers.IO) { runCatching { NativeAppBridge.loadStateEntry(entry) }.getOrDefault(false) }
            done(ok)
            // isAdded skips the dismiss when the dialog was already removed while the load was
            // running.
            if (ok && isAdded) dismiss()
        }
    }
}
