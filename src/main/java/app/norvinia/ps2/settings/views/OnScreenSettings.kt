/*
 * Builds a scrollable screen of on/off switches for on-screen metrics, split into a performance
 * card and a temperature card. Each switch holds a remembered Compose state seeded from the
 * matching field of the shared SettingsSaves object. On each change its callback updates that
 * local state, writes the field, hands the object to MetricsManager.notifyChange, then calls
 * saveSettings with the current context. The local state redraws the switch, while the
 * SettingsSaves object carries the value to the rest of the program.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves

@Composable
fun OnScreenSettings(settingsSaves: SettingsSaves) {
    // Read here because LocalContext.current can only be read during composition, not inside the
    // onCheckedChange callbacks that later use it.
    val context = LocalContext.current

    // Each card is one lazy item with a fixed string key, so the remember calls inside a card stay
    // tied to that card; the 12dp padding surrounds the whole list content.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp)
    ) {
        // ── Performance Metrics ──────────────────────────────
        item(key = "performance") {
            SettingsGroup(
                title = stringResource(R.string.settings_group_performance),
                iconRes = R.drawable.metrics_ic,
                iconColor = SettingsPalette.performance,
                subtitle = stringResource(R.string.settings_grp_metrics_perf_sub)
            ) {
                // The initial value is read only when this item first composes; after it scrolls
                // away and back, it is read again, which stays correct because each callback also
                // writes the new value into settingsSaves.
                var showFps by remember { mutableStateOf(settingsSaves.showFPS) }
                // The callback steps run in a set order: local state first so the switch redraws,
                // then the field, so that notifyChange and saveSettings both receive the updated
                // value.
                GroupedSwitchRow(
                    title = stringResource(R.string.settings_show_fps),
                    checked = showFps,
                    onCheckedChange = { newValue ->
                        showFps = newValue
                        settingsSaves.showFPS = newValue
                        MetricsManager.notifyChange(settingsSaves)
                        settingsSaves.saveSettings(context)
                    },
                    icon = R.drawable.ic_video_1,
                    iconColor = SettingsPalette.performance
                )

                // Same pattern as the FPS switch, bound to showSpeed; its state is separate, so
                // toggling one switch leaves the others unchanged.
                var showSpeed by remember { mutableStateOf(settingsSaves.showSpeed) }
                GroupedSwitchRow(
                    title = stringResource(R.string.settings_show_speed),
                    checked = showSpeed,
                    onCheckedChange = { newValue ->
                        showSpeed = newValue
                        settingsSaves.showSpeed = newValue
                        MetricsManager.notifyChange(settingsSaves)
                        settingsSaves.saveSettings(context)
                    },
                    icon = R.drawable.ic_clock,
                    iconColor = SettingsPalette.performance
                )

                // Bound to showCPUUsage, and it reuses the group's metrics_ic icon.
                var showCpuUsage by remember { mutableStateOf(settingsSaves.showCPUUsage) }
                GroupedSwitchRow(
                    title = stringResource(R.string.settings_show_cpu_usage),
                    checked = showCpuUsage,
                    onCheckedChange = { newValue ->
                        showCpuUsage = newValue
                        settingsSaves.showCPUUsage = newValue
                        MetricsManager.notifyChange(settingsSaves)
                        settingsSaves.saveSettings(context)
                    },
                    icon = R.drawable.metrics_ic,
                    iconColor = SettingsPalette.performance
                )
            }
        }

        // ── Temperature Metrics ──────────────────────────────
        item(key = "temperature") {
            // The second card uses SettingsPalette.system for its header and both rows, rather
            // than the performance colour.
            SettingsGroup(
                title = stringResource(R.string.settings_grp_metrics_temp),
                iconRes = R.drawable.warning_ic,
                iconColor = SettingsPalette.system,
                subtitle = stringResource(R.string.settings_grp_metrics_temp_sub)
            ) {
                // Seeded from showCPUTemperature, with the same write, notify and save order as
                // the performance switches.
                var showCpuTemperature by remember { mutableStateOf(settingsSaves.showCPUTemperature) }
                GroupedSwitchRow(
                    title = stringResource(R.string.settings_show_cpu_temperature),
                    checked = showCpuTemperature,
                    onCheckedChange = { newValue ->
                        showCpuTemperature = newValue
                        settingsSaves.showCPUTemperature = newValue
                        MetricsManager.notifyChange(settingsSaves)
                        settingsSaves.saveSettings(context)
                    },
                    icon = R.drawable.settings_icon,
                    iconColor = SettingsPalette.system
                )

                // Bound to showBatteryTemperature; each switch on this screen sends the whole
                // settingsSaves object to notifyChange, not only the field that changed.
                var showBatteryTemperature by remember { mutableStateOf(settingsSaves.showBatteryTemperature) }
                GroupedSwitchRow(
                    title = stringResource(R.string.settings_show_battery_temperature),
                    checked = showBatteryTemperature,
                    onCheckedChange = { newValue ->
                        showBatteryTemperature = newValue
                        settingsSaves.showBatteryTemperature = newValue
                        MetricsManager.notifyChange(settingsSaves)
                        settingsSaves.saveSettings(context)
                    },
                    icon = R.drawable.ic_flash,
                    iconColor = SettingsPalette.system
                )
            }
        }
    }
}
