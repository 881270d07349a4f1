/*
 * Builds the analog-stick section of the settings list as a composable, reading starting values
 * from SettingsSaves into remembered Compose state. That state, the formatted sensitivity labels
 * and settingsSaves itself are passed to GameControllerSettingsGroup, whose Content() draws inside
 * a titled SettingsGroup. When a generic controller is detected, the right-stick swap is forced on
 * in the state, the saved settings and CleanPadManager.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

class AnalogSettingsItem(
    private val settingsSaves: SettingsSaves,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val controlsColor = SettingsPalette.controls
        
        // remember has no keys, so settingsSaves is read only when this item first enters
        // composition, and later recompositions keep the held value.
        val reverseStickAxis = remember { mutableStateOf(settingsSaves.reverseSticks) }
        
        val invertRYEnabled = remember { mutableStateOf(settingsSaves.invertRightStickY) }
        val invertRXEnabled = remember { mutableStateOf(settingsSaves.invertRightStickX) }
        // Detection runs once per composition lifetime, so a controller connected afterwards is
        // not seen until the item leaves and re-enters composition.
        val hasGenericController = remember { CleanPadManager.hasGenericControllerConnected(context) }
        // The OR makes the toggle show swapped whenever a generic controller is present, even if
        // the saved value was false.
        val swapRightStickEnabled = remember { mutableStateOf(settingsSaves.swapRightStickAxes || hasGenericController) }
        // A generic controller always needs the right stick axes swapped, so persist and apply it.
        if (hasGenericController && !settingsSaves.swapRightStickAxes) {
            settingsSaves.swapRightStickAxes = true
            CleanPadManager.swapRightStickAxes = true
        }

        val leftStickSensitivity = remember { mutableFloatStateOf(settingsSaves.leftStickSensitivity) }
        val rightStickSensitivity = remember { mutableFloatStateOf(settingsSaves.rightStickSensitivity) }

        // Formats with one decimal in the default locale: 1.5f gives "1.5x", or "1,5x" where a
        // comma is the decimal separator.
        val leftStickSensitivityLabel = String.format("%.1fx", leftStickSensitivity.floatValue)
        val rightStickSensitivityLabel = String.format("%.1fx", rightStickSensitivity.floatValue)
        val minSensitivityLabel = String.format("%.1fx", 0.5f)
        val maxSensitivityLabel = String.format("%.1fx", 2.0f)

        SettingsGroup(
            title = stringResource(R.string.settings_grp_analog),
            iconRes = R.drawable.psx_circle,
            iconColor = controlsColor,
            subtitle = stringResource(R.string.settings_grp_analog_sub),
        ) {
            // with makes the group instance the receiver, so Content() is called on it.
            with(
                GameControllerSettingsGroup(
                    leftText = leftStickSensitivityLabel,
                    color = controlsColor,
                    rightText = rightStickSensitivityLabel,
                    reverseSticks = reverseStickAxis,
                    settingsSaves = settingsSaves,
                    context = context,
                    invertRightStickY = invertRYEnabled,
                    invertRightStickX = invertRXEnabled,
                    swapRightStickAxes = swapRightStickEnabled,
                    minText = minSensitivityLabel,
                    maxText = maxSensitivityLabel,
                    leftSensitivity = leftStickSensitivity,
                    rightSensitivity = rightStickSensitivity,
                )
            ) { Content() }
        }
    }
}
