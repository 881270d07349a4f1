/*
 * Shows the EE cycle rate as a slider from -3 to 3. Each move writes the raw float into the
 * caller's state, stores it rounded in settingsSaves, and passes the rounded value to the native
 * core only when applySettings is true. It then saves the settings right away; the label text
 * comes from a state the caller derives.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.math.roundToInt

@Composable
internal fun EECycleRateDialogContent(
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    eECycleRateState: MutableFloatState,
    eECycleRateTextState: State<String>,
) {
    var eECycleRateValue by eECycleRateState
    val eECycleRateText by eECycleRateTextState

    // Five steps between the two ends give seven stops, one per whole value, so the rounding in
    // the callback maps each stop to its integer, e.g. -2.
    SettingsDialogSlider(
        value = eECycleRateValue,
        onValueChange = { v ->
            eECycleRateValue = v
            settingsSaves.eECycleRate = v.roundToInt()
            if (applySettings) NativeAppBridge.speedhackEecyclerate(v.roundToInt())
            settingsSaves.saveSettings(context)
        },
        valueRange = -3f..3f,
        label = eECycleRateText,
        steps = 5,
        startLabel = getCycleRatePercentage(-3),
        endLabel = getCycleRatePercentage(3),
    )
}
