/*
 * Places the graphics controls inside a SettingsGroup with the graphics title, eye icon and
 * subtitle, then hands all rendering to graphicsSettingsContent. It keeps no state of its own:
 * every state holder it receives is passed through unchanged. The caller therefore owns the
 * values, and any other code writing those same holders is reflected in these rows.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

@Composable
fun graphicsSettingsItem(
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    mipmapModeValue: MutableIntState,
    halfPixelValue: MutableIntState,
    tPreloadingValue: MutableIntState,
    accurateBlendingValue: MutableIntState,
    selectedGPU: MutableIntState,
    textureFilteringValue: MutableIntState,
    trilinearFilteringValue: MutableIntState,
    casModeValue: MutableIntState,
    casSharpnessValue: MutableFloatState,
    manualHardwareFixesValue: MutableState<Boolean>
) {
    // Read once and used both for the group icon and for the content rows, so their tints match.
    val color = SettingsPalette.graphics
    SettingsGroup(
        title = stringResource(R.string.settings_group_graphics),
        iconRes = R.drawable.eye_icon,
        iconColor = color,
        subtitle = stringResource(R.string.settings_grp_graphics_sub)
    ) {
        // Arguments map one-to-one by name; nothing is transformed or defaulted at this level.
        graphicsSettingsContent(
            settingsSaves = settingsSaves,
            applySettings = applySettings,
            context = context,
            color = color,
            mipmapModeValue = mipmapModeValue,
            halfPixelValue = halfPixelValue,
            tPreloadingValue = tPreloadingValue,
            accurateBlendingValue = accurateBlendingValue,
            selectedGPU = selectedGPU,
            textureFilteringValue = textureFilteringValue,
            trilinearFilteringValue = trilinearFilteringValue,
            casModeValue = casModeValue,
            casSharpnessValue = casSharpnessValue,
            manualHardwareFixesValue = manualHardwareFixesValue
        )
    }
}
