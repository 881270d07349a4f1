/*
 * Builds a Compose settings section for game controllers: two stick sensitivity sliders shown in
 * dialogs and four stick switches. Each control writes its new value to the caller's state holder,
 * to the SettingsSaves object and to the static pad objects, so the running input picks it up at
 * once. It then persists it with saveSettings(context). Sliders save only when the drag ends,
 * while switches save on every toggle. Content is a ColumnScope extension, so it has to be called
 * from inside a Column.
 */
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
 * Holds no state of its own: the labels and color are prepared by the caller, and the Mutable
 * holders belong to the caller, so the rows recompose when this class writes to them.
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
     * Emits the rows top to bottom in a fixed order. Each callback is wrapped in remember, keyed
     * on settingsSaves (and context for the switches), so the same lambda is reused across
     * recompositions until a different instance is passed in.
     */
    @Composable
    fun ColumnScope.Content() {
        // Left / right stick sensitivity
        GroupedDialogRow(
            title = stringResource(R.string.settings_left_stick_sensitivity),
            value = leftText,
            icon = R.drawable.psx_circle,
            iconColor = color,
            dialog = {

                val onLeftStickSensitivityChange = remember(settingsSaves) {
                    { it: Float ->
                        leftSensitivity.floatValue = it
                        // Updates the settings object and the live pad manager on every slider
                        // change; the file is saved when the slider is released.
                        settingsSaves.leftStickSensitivity = it
                        // Only CleanPadManager receives the sensitivity; PadConfigs is not touched
                        // by either slider.
                        CleanPadManager.leftStickSensitivity = it
                    }
                }

                SettingsDialogSlider(
                    value = leftSensitivity.floatValue,
                    onValueChange = onLeftStickSensitivityChange,
                    valueRange = 0.5f..2f,
                    label = leftText,
                    steps = 5,
                    startLabel = minText,
                    endLabel = maxText,
                    onValueChangeFinished = {
                        settingsSaves.saveSettings(context)
                    }
                )
            }
        )

        // Uses the same 0.5..2 range, min/max labels and release-time save as the left slider. If
        // SettingsDialogSlider passes steps to a Material Slider, which counts the stops between
        // the two ends, 5 steps give seven values 0.25 apart: 0.5, 0.75, 1.0, up to 2.0.
        GroupedDialogRow(
            title = stringResource(R.string.settings_right_stick_sensitivity),
            value = rightText,
            icon = R.drawable.psx_circle,
            iconColor = color,
            dialog = {
                val onRightStickSensitivityChange = remember(settingsSaves) {
                    { it: Float ->
                        rightSensitivity.floatValue = it
                        // Follows the same pattern as the left stick: the settings object and the
                        // pad manager are updated on each change, and saved on release.
                        settingsSaves.rightStickSensitivity = it
                        // As on the left, the file is not written during the drag, only in
                        // onValueChangeFinished.
                        CleanPadManager.rightStickSensitivity = it
                    }
                }
                SettingsDialogSlider(
                    value = rightSensitivity.floatValue,
                    onValueChange = onRightStickSensitivityChange,
                    valueRange = 0.5f..2f,
                    label = rightText,
                    steps = 5,
                    startLabel = minText,
                    endLabel = maxText,
                    onValueChangeFinished = {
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
                    // The settings object is updated before saveSettings runs, so the saved file
                    // already holds the new value.
                    settingsSaves.reverseSticks = it
                    reverseSticks.value = it
                    // The value is pushed to both PadConfigs and CleanPadManager, so both pad
                    // paths see the reversed sticks.
                    PadConfigs.reverseSticks = it
                    CleanPadManager.reverseSticks = it
                    // Saves last, after every in-memory copy has been updated.
                    settingsSaves.saveSettings(context)
                }
            },
            icon = R.drawable.ic_sync,
            iconColor = color
        )

        //Invert Right Stick Y
        GroupedSwitchRow(
            title = stringResource(R.string.settings_invert_right_stick_y),
            checked = invertRightStickY.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    // Follows the reverse-sticks order: settings object, UI state, both pad
                    // objects, then save.
                    settingsSaves.invertRightStickY = it
                    invertRightStickY.value = it
                    PadConfigs.invertRightStickY = it
                    CleanPadManager.invertRightStickY = it
                    settingsSaves.saveSettings(context)
                }
            },
            icon = R.drawable.up_icon,
            iconColor = color
        )

        //Invert Right Stick X
        GroupedSwitchRow(
            title = stringResource(R.string.settings_invert_right_stick_x),
            checked = invertRightStickX.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    // Same order as the Y inversion, applied to the horizontal axis.
                    settingsSaves.invertRightStickX = it
                    invertRightStickX.value = it
                    PadConfigs.invertRightStickX = it
                    CleanPadManager.invertRightStickX = it
                    settingsSaves.saveSettings(context)
                }
            },
            icon = R.drawable.right_arrow,
            iconColor = color
        )

        //Swap Right Stick Axes
        GroupedSwitchRow(
            title = stringResource(R.string.settings_swap_right_stick_axes),
            checked = swapRightStickAxes.value,
            onCheckedChange = remember(settingsSaves, context) {
                {
                    // Unlike the other three switches, this one writes only to CleanPadManager and
                    // leaves PadConfigs unchanged.
                    settingsSaves.swapRightStickAxes = it
                    swapRightStickAxes.value = it
                    CleanPadManager.swapRightStickAxes = it
                    // Persists right away, so the swapped-axes choice is stored even if the screen
                    // is left at once.
                    settingsSaves.saveSettings(context)
                }
            },
            icon = R.drawable.ic_sync,
            iconColor = color
        )
    }
}
