package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.pads.PadConfigs
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

/**
 * Binds the controller settings rows to state the caller owns. Each change updates that state, the
 * settings store and the pad managers, so the shown value, the saved value and live input stay the
 * same.
 */
class GameControllerSettingsGroup(
    private val leftText: String,
    private val color: Color,
    private val rightText: String,
    private val reverseSticks: MutableState<Boolean>,
    private val settingsSaves: SettingsSaves,
    private val context: Context,
    private val invertRightStickY: MutableState<Boolean>,
    private val invertRightStickX: MutableState<Boolean>,
    private val swapRightStickAxes: MutableState<Boolean>,
    private val minText: String,
    private val maxText: String,
    private val leftSensitivity: MutableFloatState,
    private val rightSensitivity: MutableFloatState
) {
    /**
     * Declared on ColumnScope, so it can only be called inside a Column; the rows are placed one
     * after another in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Left / right stick sensitivity
        GroupedDialogRow(
            title = stringResource(R.string.settings_left_stick_sensitivity),
            value = leftText,
            iconRes = R.drawable.psx_circle,
            iconTint = color,
            content = {

                val onLeftStickSensitivityChange = remember(settingsSaves) {
                    { it: Float ->
                        leftSensitivity.floatValue = it
                        // Updates the settings object and the live pad manager on every slider
                        // change. saveSettings is not called here; in this row it runs only from
                        // onResetToDefault.
                        settingsSaves.setLeftStickSensitivity(it)
                        CleanPadManager.setLeftStickSensitivity(it)
                    }
                }

                SettingsDialogSlider(
                    value = leftSensitivity.floatValue,
                    onValueChange = onLeftStickSensitivityChange,
                    valueRange = 0.5f..2f,
                    description = leftText,
                    steps = 5,
                    minText = minText,
                    maxText = maxText,
                    onResetToDefault = {
                        settingsSaves.saveSettings(context)
                    }
                )
            }
        )

        GroupedDialogRow(
            title = stringResource(R.string.settings_right_stick_sensitivity),
            value = rightText,
            iconRes = R.drawable.psx_circle,
            iconTint = color,
            content = {
                val onRightStickSensitivityChange = remember(settingsSaves) {
                    { it: Float ->
                        rightSensitivity.floatValue = it
                        // Follows the same pattern as the left stick: the settings object and the
                        // pad manager are updated on each change, and saveSettings runs only on
                        // reset.
                        settingsSaves.setRightStickSensitivity(it)
                        CleanPadManager.setRightStickSensitivity(it)
                    }
                }
                SettingsDialogSlider(
                    value = rightSensitivity.floatValue,
                    onValueChange = onRightStickSensitivityChange,
                    valueRange = 0.5f..2f,
                    description = rightText,
                    steps = 5,
                    minText = minText,
                    maxText = maxText,
                    onResetToDefault = {
                        settingsSaves.saveSettings(context)
                    }
                )
            }
        )

        //Reverse Sticks
        GroupedSwitchRow(
            title = stringResource(R.string.settings_reverse_sticks),
            checked = reverseSticks.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    // The settings object is updated first and saveSettings runs last, so what
                    // gets written out can include this toggle's new value.
                    settingsSaves.setReverseSticks(it)
                    reverseSticks.value = it
                    PadConfigs.setReverseSticks(it)
                    CleanPadManager.setReverseSticks(it)
                    settingsSaves.saveSettings(context)
                }
            },
            iconRes = R.drawable.ic_sync,
            iconTint = color
        )

        //Invert Right Stick Y
        GroupedSwitchRow(
            title = stringResource(R.string.settings_invert_right_stick_y),
            checked = invertRightStickY.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    // Follows the same order as reverse sticks: settings, shown state, pad
                    // configs, pad manager, then save.
                    settingsSaves.setInvertRightStickY(it)
                    invertRightStickY.value = it
                    PadConfigs.setInvertRightStickY(it)
                    CleanPadManager.setInvertRightStickY(it)
                    settingsSaves.saveSettings(context)
                }
            },
            iconRes = R.drawable.up_icon,
            iconTint = color
        )

        //Invert Right Stick X
        GroupedSwitchRow(
            title = stringResource(R.string.settings_invert_right_stick_x),
            checked = invertRightStickX.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    settingsSaves.setInvertRightStickX(it)
                    invertRightStickX.value = it
                    PadConfigs.setInvertRightStickX(it)
                    CleanPadManager.setInvertRightStickX(it)
                    settingsSaves.saveSettings(context)
                }
            },
            iconRes = R.drawable.right_arrow,
            iconTint = color
        )

        //Swap Right Stick Axes
        GroupedSwitchRow(
            title = stringResource(R.string.settings_swap_right_stick_axes),
            checked = swapRightStickAxes.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    // Unlike the other toggles, this one reaches CleanPadManager but not
                    // PadConfigs.
                    settingsSaves.setSwapRightStickAxes(it)
                    swapRightStickAxes.value = it
                    CleanPadManager.setSwapRightStickAxes(it)
                    settingsSaves.saveSettings(context)
                }
            },
            iconRes = R.drawable.ic_sync,
            iconTint = color
        )
    }
}
