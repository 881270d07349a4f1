/*
 * Shows a speed slider from 50% to 150% whose drag only updates speed. When the drag ends, the
 * value is rounded, stored in settingsSaves, sent to the native layer if applySettings is set, and
 * saved.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.math.roundToInt

@Composable
private fun ColumnScope.EmulationSettingsSpeedContent(
    speed: MutableFloatState,
    speedText: String,
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    active: Boolean,
) {
    SettingsDialogSlider(
        value = speed.floatValue,
        onValueChange = { speed.floatValue = it },
        valueRange = 50f..150f,
        label = speedText,
        steps = 19,
        startLabel = "50%",
        endLabel = "150%",
        enabled = active,
        onValueChangeFinished = remember(settingsSaves, applySettings, context) {
            {
                // Rounding turns a float such as 74.99998 into 75 before it is stored.
                val roundedSpeed = speed.floatValue.roundToInt()
                settingsSaves.nominalSpeed = roundedSpeed
                if (applySettings) NativeAppBridge.setNominalSpeed(roundedSpeed)
                settingsSaves.saveSettings(context)
            }
        }
    )
}
