package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.ps2.settings.SettingsSaves

/**
 * Opacity of the on-screen pad, 0..100%: the pad follows the slider live, and the value is stored
 * for the current game (gamepad_positions.json) when the slider is released.
 */
@Composable
internal fun GameControllerOpacityDialog(
    opacityText: String,
    context: Context,
    settingsSaves: SettingsSaves,
    opacityState: MutableFloatState,
) {
    SettingsDialogSlider(
        value = opacityState.floatValue,
        onValueChange = { v ->
            opacityState.floatValue = v
            CleanPadManager.applyOpacityLive(v)
        },
        valueRange = 0f..1f,
        label = opacityText,
        startLabel = "0%",
        endLabel = "100%",
        onValueChangeFinished = {
            CleanPadManager.saveOpacityFor(context, settingsSaves.currentGameFilename, opacityState.floatValue)
        },
    )
}
