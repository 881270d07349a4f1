/*
 * Renders the virtual-pad settings rows inside a column and writes each change through to the pad
 * configuration, the saved settings and the running pad manager. The caller owns every
 * MutableState passed in. Each switch callback updates the shared configuration or settings store
 * first and then flips its state, so the row redraws with the new value. The dial switches save
 * the layout for the current game, while the vibrate and hide switches save through the settings
 * store.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.pads.DialsConfig
import app.norvinia.pads.PadConfigs
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsFragment
import app.norvinia.ps2.settings.SettingsSaves
import com.pelreno.radialgamepad.library.haptics.actuators.VibrationEffectActuator

/**
 * Acts as a composable lambda over ColumnScope, so a caller can invoke it directly as column
 * content; opacityText arrives already formatted.
 */
internal class GameControllerVirtualPadContent(
    private val onMapGamepad: () -> Unit,
    private val color: Color,
    private val opacityText: String,
    private val crossVisible: MutableState<Boolean>,
    private val context: Context,
    private val settingsSaves: SettingsSaves,
    private val r3andL3Visible: MutableState<Boolean>,
    private val rightStickVisible: MutableState<Boolean>,
    private val vibrate: MutableState<Boolean>,
    private val hideGamePad: MutableState<Boolean>,
    private val opacityState: MutableFloatState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        GroupedActionRow(
            title = stringResource(R.string.settings_edit_virtual_pads),
            onClick = onMapGamepad,
            icon = R.drawable.game_controller_ic,
            iconColor = color,
        )
        // The value beside the title is the label passed in, so it only changes when the owner
        // recomposes with a new string.
        GroupedDialogRow(
            title = stringResource(R.string.settings_pad_opacity),
            value = opacityText,
            icon = R.drawable.dislay_settings,
            iconColor = color,
        ) {
            // The dialog is handed the same opacityState from which the owner builds opacityText.
            GameControllerOpacityDialog(opacityText, context, settingsSaves, opacityState)
        }

        // The dial's visible flag is set before saveDialsPositions is called for the current game
        // file; after that, edition mode is switched off and the live pad is updated by its string
        // key.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_show_cross),
            checked = crossVisible.value,
            onCheckedChange={ newCheck ->
                DialsConfig.CROSS.visible = newCheck
                crossVisible.value = newCheck
                saveDialsPositions(context, settingsSaves.currentGameFilename)
                PadConfigs.setEditionMode(false)
                CleanPadManager.setDialVisibility("CROSS", newCheck)
            },
            icon = R.drawable.eye_icon,
            iconColor = color,
        )

        // One switch drives both stick-click dials: R3 and L3 always get the same value, and the
        // manager is updated under two separate keys.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_show_r3_l3),
            checked = r3andL3Visible.value,
            onCheckedChange = { newCheck ->
                DialsConfig.R3.visible = newCheck
                DialsConfig.L3.visible = newCheck
                r3andL3Visible.value = newCheck
                saveDialsPositions(context, settingsSaves.currentGameFilename)
                PadConfigs.setEditionMode(false)
                CleanPadManager.setDialVisibility("L3", newCheck)
                CleanPadManager.setDialVisibility("R3", newCheck)
            },
            icon = R.drawable.eye_icon,
            iconColor = color,
        )

        // The manager key differs from the config field: RIGHT_STICK in DialsConfig,
        // "RIGHT_JOYSTICK" for CleanPadManager.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_show_right_joysticker),
            checked = rightStickVisible.value,
            onCheckedChange = { newCheck ->
                DialsConfig.RIGHT_STICK.visible = newCheck
                rightStickVisible.value = newCheck
                saveDialsPositions(context, settingsSaves.currentGameFilename)
                PadConfigs.setEditionMode(false)
                CleanPadManager.setDialVisibility("RIGHT_JOYSTICK", newCheck)
            },
            icon = R.drawable.eye_icon,
            iconColor = color,
        )

        // The actuator flag is set only on Android 10 (API 29) and later, while CleanPadManager is
        // told on every version.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_vibrate),
            checked = vibrate.value,
            onCheckedChange = { newValue ->
                settingsSaves.vibrateDials = newValue
                vibrate.value = newValue
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
                    VibrationEffectActuator.setVibrateDials(newValue)
                CleanPadManager.setVibrateEnabled(newValue)
                settingsSaves.saveSettings(context)
            },
            icon = R.drawable.ic_flash,
            iconColor = color,
        )

        // The stored preference and the effective decision differ: the preference is saved for all
        // games, but listeners receive shouldHide. Example: with a controller connected, the
        // switch turned on and enable2Gamepads false, shouldHide is true. If enable2Gamepads and
        // virtualPadIsPlayer are both true, it is false and the pad stays shown.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_hide_virtaul_pads),
            checked = hideGamePad.value,
            onCheckedChange = { newValue ->
                settingsSaves.hideGamepad = newValue
                hideGamePad.value = newValue
                settingsSaves.saveForAllGames(context, "hideGamepad", newValue)
                settingsSaves.saveSettings(context)
                // Never hide when no gamepads exist.
                val hasGamepads = PadConfigs.listGamepadsConnected(context).isNotEmpty()
                val shouldHide =
                    hasGamepads && newValue && !(settingsSaves.enable2Gamepads && virtualPadIsPlayer(context))
                Log.d("HideGamepad", "Switch changed: hasGamepads=$hasGamepads, hideGamepad=$newValue, shouldHide=$shouldHide")
                SettingsFragment.hideGamepadListener.forEach { event -> event(shouldHide) }
                CleanPadManager.hideGamepadListener.forEach { event -> event(shouldHide) }
            },
            icon = R.drawable.ic_gamepad,
            iconColor = color,
        )
    }

}
