/*
 * Wraps the performance controls in a SettingsGroup with the performance title, icon and palette
 * color, then delegates to performanceSettingsContent. It forwards the flag, save object, context,
 * read-only cycle-rate text and both mutable cycle states unchanged.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

@Composable
fun performanceSettingsItem(
    isArmSX2: Boolean,
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    eECycleRateText: State<String>,
    eECycleRateValue: MutableFloatState,
    eECycleSkipValue: MutableFloatState
) {
    // The same color tints the group icon and is passed down so the inner rows match it.
    val color = SettingsPalette.performance
    SettingsGroup(
        title = stringResource(R.string.settings_group_performance),
        iconRes = R.drawable.metrics_ic,
        iconColor = color,
        subtitle = stringResource(R.string.settings_grp_performance_sub)
    ) {
        performanceSettingsContent(
            color = color,
            isArmSX2 = isArmSX2,
            settingsSaves = settingsSaves,
            applySettings = applySettings,
            context = context,
            eECycleRateText = eECycleRateText,
            eECycleRateValue = eECycleRateValue,
            eECycleSkipValue = eECycleSkipValue
        )
    }
}
