/*
 * Wraps the speed rows in a settings group with its own title, subtitle and flash icon, and passes
 * every argument on to SpeedGroupContent unchanged. The palette colour chosen here tints both the
 * group icon and each row icon inside the group.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

@Composable
internal fun SpeedGroupItem(
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    isArmSX2: Boolean,
    limiterModeState: MutableIntState,
    vsyncModeState: MutableIntState,
) {
    val color = SettingsPalette.Speed
    SettingsGroup(
        title = stringResource(R.string.settings_group_speed),
        iconRes = R.drawable.ic_flash,
        iconColor = color,
        subtitle = stringResource(R.string.settings_grp_speed_sub),
    ) {
        SpeedGroupContent(
            settingsSaves = settingsSaves,
            applySettings = applySettings,
            context = context,
            color = color,
            isArmSX2 = isArmSX2,
            limiterModeState = limiterModeState,
            vsyncModeState = vsyncModeState,
        )
    }
}
