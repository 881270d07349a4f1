/*
 * Builds a scrollable screen of emulator video and audio options that read and write the app's
 * default SharedPreferences directly. EmulationPlaySettings gets the preferences object once and
 * passes it to each row, along with a preference key, string and array resources, an icon and an
 * accent color. Each row copies its stored value into Compose state when it first enters
 * composition and then writes every user change to both the state and the preferences. The state
 * makes the row redraw at once, while the preferences write makes the choice last.
 */
package app.norvinia.ps2.settings.views

import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.preference.PreferenceManager
import app.norvinia.ps2.R as AppR
import com.virtualapplications.play.R

/**
 * Native Compose renderer for the emulation video and audio options, each
 * shown as its own settings group.
 */
@Composable
fun EmulationPlaySettings() {
    val context = LocalContext.current
    // Remembered so that recomposition reuses one preferences object instead of looking it up
    // again on every pass.
    val prefs = remember { PreferenceManager.getDefaultSharedPreferences(context) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        // Stable item keys let LazyColumn keep each group's identity, and the remembered row state
        // inside it, across recompositions.
        item(key = "grp_video") {
            SettingsGroup(
                stringResource(R.string.pref_emu_video),
                AppR.drawable.dislay_settings,
                SettingsPalette.screen
            ) {
                PlayPrefSwitch(prefs, "ps2.limitframerate", R.string.pref_emu_general_limit_frame_rate_title, R.string.pref_emu_general_limit_frame_rate_summary, AppR.drawable.metrics_ic, SettingsPalette.screen)
                PlayPrefList(prefs, "video.gshandler", "1", R.string.pref_emu_video_gs_handler_title, R.array.pref_emu_video_gs_handler_entries, R.array.pref_emu_video_gs_handler_values, AppR.drawable.ic_video_1, SettingsPalette.screen)
                PlayPrefList(prefs, "renderer.opengl.resfactor", "1", R.string.pref_emu_video_res_factor_title, R.array.pref_emu_video_res_factor_entries, R.array.pref_emu_video_res_factor_values, AppR.drawable.ic_ranking, SettingsPalette.screen)
                PlayPrefSwitch(prefs, "renderer.widescreen", R.string.pref_emu_video_widescreen_title, R.string.pref_emu_video_widescreen_summary, AppR.drawable.dislay_settings, SettingsPalette.screen)
                PlayPrefSwitch(prefs, "renderer.opengl.forcebilineartextures", R.string.pref_emu_video_force_bilinear_title, R.string.pref_emu_video_force_bilinear_summary, AppR.drawable.eye_icon, SettingsPalette.screen)
                PlayPrefList(prefs, "renderer.presentationmode", "1", R.string.pref_emu_video_presentation_mode_title, R.array.pref_emu_video_presentation_mode_entries, R.array.pref_emu_video_presentation_mode_values, AppR.drawable.dislay_settings, SettingsPalette.screen)
            }
        }
        item(key = "grp_audio") {
            SettingsGroup(
                stringResource(R.string.pref_emu_audio),
                AppR.drawable.ic_volume,
                SettingsPalette.system
            ) {
                PlayPrefSwitch(prefs, "audio.enableoutput", R.string.pref_emu_audio_enable_output_title, R.string.pref_emu_audio_enable_output_summary, AppR.drawable.ic_volume, SettingsPalette.system)
                PlayPrefList(prefs, "audio.spublockcount", "400", R.string.pref_emu_audio_spublockcount_title, R.array.pref_emu_audio_spublockcount_entries, R.array.pref_emu_audio_spublockcount_values, AppR.drawable.metrics_ic, SettingsPalette.system)
            }
        }
    }
}

/**
 * A boolean preference row that treats a missing key as false.
 */
@Composable
private fun PlayPrefSwitch(
    prefs: SharedPreferences,
    key: String,
    titleRes: Int,
    summaryRes: Int,
    iconRes: Int,
    accentColor: Color
) {
    // The preference is read only when the row first enters composition, so changes made to this
    // key elsewhere do not appear until the row is composed again.
    var value by remember { mutableStateOf(prefs.getBoolean(key, false)) }
    GroupedSwitchRow(
        title = stringResource(titleRes),
        checked = value,
        onCheckedChange = { newValue ->
            value = newValue
            prefs.edit().putBoolean(key, newValue).apply()
        },
        subtitle = stringResource(summaryRes),
        icon = iconRes,
        iconColor = accentColor
    )
}

/**
 * A single-choice preference row whose displayed labels come from entriesRes and whose stored
 * strings come from valuesRes.
 */
@Composable
private fun PlayPrefList(
    prefs: SharedPreferences,
    key: String,
    defaultValue: String,
    titleRes: Int,
    entriesRes: Int,
    valuesRes: Int,
    iconRes: Int,
    accentColor: Color
) {
    // The entries and values arrays are matched by position, so they must have the same length and
    // order.
    val entries = stringArrayResource(entriesRes).toList()
    val values = stringArrayResource(valuesRes).toList()
    // The default covers a key that has never been written, as with "audio.spublockcount" falling
    // back to "400".
    var stored by remember { mutableStateOf(prefs.getString(key, defaultValue) ?: defaultValue) }
    // This maps the stored string back to its position, so with values ["0","1"] and stored "1"
    // the selection is 1. If no value matches, indexOf gives -1.
    val selected = values.indexOf(stored)
    // The chosen index is turned back into its value string before saving. apply() updates the
    // in-memory preferences at once and writes to disk in the background.
    GroupedChoiceRow(
        title = stringResource(titleRes),
        options = entries,
        selectedIndex = selected,
        onSelect = { newIdx ->
            stored = values[newIdx]
            prefs.edit().putString(key, values[newIdx]).apply()
        },
        icon = iconRes,
        iconColor = accentColor
    )
}
