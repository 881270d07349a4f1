/*
 * Draws one row for a frame-rate cap that steps between 24 and maxFps, plus a switch that turns
 * the cap on or off. Stepping only calls changeCap with the new value. The switch writes fpsCapOn
 * and settingsSaves, optionally pushes the value to the native layer, saves the settings using
 * context, and then notifies MetricsManager.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves

@Composable
private fun ColumnScope.EmulationSettingsFpsCapContent(
    shownCap: Int,
    cap: MutableIntState,
    maxFps: Int,
    changeCap: (Int) -> Unit,
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    fpsCapOn: MutableState<Boolean>,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The bounds are 24..maxFps. At shownCap 24, decrease is disabled, and its handler would
        // still clamp 23 back up to 24. The handlers are keyed on shownCap, so each step starts
        // from the number currently shown.
        SettingsDialogStepper(
            value = shownCap.toString(),
            canDecrease = shownCap > 24,
            canIncrease = shownCap < maxFps,
            onDecrease = remember(changeCap, shownCap) { { changeCap((shownCap - 1).coerceAtLeast(24)) } },
            onIncrease = remember(changeCap, shownCap) { { changeCap((shownCap + 1).coerceAtMost(maxFps)) } },
            enabled = fpsCapOn.value
        )
        Spacer(modifier = Modifier.weight(1f))
        SettingsSwitch(
            checked = fpsCapOn.value,
            onCheckedChange = remember(settingsSaves, applySettings, context) {
                { checked: Boolean ->
                    fpsCapOn.value = checked
                    settingsSaves.fpsCapEnabled = checked
                    // Reads cap when the switch is clicked and sends 0 instead of it when
                    // unchecked. Nothing native is called when applySettings is false, but the
                    // settings are still saved.
                    if (applySettings) NativeAppBridge.setFpsCap(if (checked) cap.intValue else 0)
                    settingsSaves.saveSettings(context)
                    MetricsManager.notifyChange(settingsSaves)
                }
            }
        )
    }
}
