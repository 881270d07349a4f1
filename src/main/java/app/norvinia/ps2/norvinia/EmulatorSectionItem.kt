/*
 * Builds the emulator settings group shown inside a lazy list: engine choice, auto-save, GPU
 * driver switch, BIOS language and the IOP recompiler switch. The caller owns currentEngine. An
 * engine change writes it, AppSettings and activity.selectedEngine together, and the recomposition
 * that follows decides whether the IOP recompiler row appears. Moving from ArmSX2 back to the
 * default engine goes through the activity's emulatorSwitchWarningController. That path shows a
 * dialog and defers every update to its onConfirm callback. Each row seeds its remembered state
 * from stored settings once, then writes changes straight back.
 */
package app.norvinia.ps2.norvinia

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.BiosLanguageManager
import app.norvinia.ps2.emulation.GpuDriverManager
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.views.GroupedChoiceRow
import app.norvinia.ps2.settings.views.GroupedSwitchRow
import app.norvinia.ps2.settings.views.SettingsGroup
import app.norvinia.ps2.settings.views.SettingsPalette

@Composable
fun LazyItemScope.EmulatorSectionItem(activity: SettingsActivity, ctx: Context, currentEngine: MutableState<String>) {
    val accent = SettingsPalette.performance
    SettingsGroup(activity.capitalizeFirst(stringResource(R.string.settings_section_emulator).lowercase()), iconRes = R.drawable.game_controller_ic, iconColor = accent, subtitle = stringResource(R.string.settings_grp_emulator_sub)) {
        // The engine, auto-save and GPU driver rows appear only when the device architecture
        // string is "64". The BIOS language and IOP rows below appear on every architecture.
        if (Utils.getDeviceArc() == "64") {
            val engineOptions = listOf(
                "default" to activity.getString(R.string.settings_engine_default),
                "armsx2" to activity.getString(R.string.settings_engine_armsx2)
            )
            val engineKeys = engineOptions.map { it.first }
            val engineLabels = engineOptions.map { it.second }

            // An unknown stored key gives indexOf -1, which is coerced to 0, so the row shows the
            // default engine. For example, "armsx2" maps to 1 and any other unknown value maps to
            // 0.
            val selEngine = remember { mutableIntStateOf(engineKeys.indexOf(currentEngine.value).coerceAtLeast(0)) }
            GroupedChoiceRow(activity.getString(R.string.settings_emulator_engine), engineLabels, selEngine.intValue, {
                val oldKey   = currentEngine.value
                val newKey   = engineKeys[it]
                // Only an ArmSX2 to "default" move counts as downgrading. Moves toward ArmSX2, or
                // picking the same engine again, apply immediately.
                val downgrading = AppSettings.isArmSX2Engine(oldKey) && newKey == "default"
                // Switching back to the default engine asks for confirmation once
                if (downgrading && !SharedPreferencesManager.getBoolean(ctx, "emulator_switch_warned_to_default")) {
                    // This callback repeats the direct path's updates and also sets the warned
                    // flag, so later downgrades skip the dialog.
                    activity.emulatorSwitchWarningController.onConfirm = {
                        SharedPreferencesManager.setBoolean(ctx, "emulator_switch_warned_to_default", true)
                        selEngine.intValue = it
                        currentEngine.value = newKey
                        AppSettings.setEmulatorEngine(ctx, newKey)
                        activity.selectedEngine = newKey
                    }
                    activity.emulatorSwitchWarningController.showDialog = true
                    // Returning here leaves the selection, the engine and the stored setting
                    // untouched unless the dialog is confirmed.
                    return@GroupedChoiceRow
                }
                selEngine.intValue = it
                currentEngine.value = newKey
                AppSettings.setEmulatorEngine(ctx, newKey)
                activity.selectedEngine = newKey
            }, activity.getString(R.string.settings_emulator_engine_desc), R.drawable.game_controller_ic, accent)

            val autoSave = remember { mutableStateOf(AppSettings.isAutoSaveEnabled(ctx)) }
            GroupedSwitchRow(activity.getString(R.string.settings_auto_save), autoSave.value, {
                autoSave.value = it
                AppSettings.setAutoSaveEnabled(ctx, it)
            }, activity.getString(R.string.settings_auto_save_desc), R.drawable.save_ic, accent)

            // Availability is checked once, when this item enters composition, and is not re-read
            // on later recompositions.
            if (remember { GpuDriverManager.isAvailable(ctx) }) {
                // The device counts as supported only when the compatibility result carries a
                // non-null driver.
                val supported = remember { GpuDriverManager.compatibility(ctx).driver != null }
                val gpuDrv = remember {
                    // On unsupported devices the switch starts off, even if the stored enabled
                    // flag is true.
                    mutableStateOf(supported && GpuDriverManager.isEnabled(ctx))
                }
                GroupedSwitchRow(
                    activity.getString(R.string.settings_gpu_drivers),
                    gpuDrv.value,
                    {
                        gpuDrv.value = it
                        GpuDriverManager.setEnabled(ctx, it)
                    },
                    activity.getString(
                        if (supported) R.string.settings_gpu_drivers_supported
                        else           R.string.settings_gpu_drivers_unsupported
                    ),
                    R.drawable.ic_flash,
                    accent,
                    supported
                )

            }
        }

        val langMap    = BiosLanguageManager.availableLanguages
        val langLabels = langMap.map { it.second }
        val langValues = langMap.map { it.first }
        // The language is read from the NVM file paired with the first BIOS found. With no BIOS
        // files it falls back to the value 1.
        val currentLang = remember {
            val files = BiosLanguageManager.findBiosFiles(ctx)
            if (files.isNotEmpty())
                BiosLanguageManager.readLanguage(BiosLanguageManager.getNvmFileForBios(files.first()))
            else
                1
        }
        // If the read value is not in the language list, indexOf gives -1 and the row falls back
        // to the first entry.
        val selLang = remember { mutableIntStateOf(langValues.indexOf(currentLang).coerceAtLeast(0)) }
        GroupedChoiceRow(
            stringResource(R.string.settings_bios_language),
            langLabels,
            selLang.intValue,
            {
                selLang.intValue = it
                val langVal = langValues[it]
                // The selection above changes even when this write fails. The toast appears only
                // when setLanguageForAllBios returns true.
                if (BiosLanguageManager.setLanguageForAllBios(ctx, langVal))
                    Toast.makeText(ctx, ctx.getString(R.string.settings_bios_language_applied), Toast.LENGTH_SHORT).show()
            },
            stringResource(R.string.settings_bios_language_desc),
            R.drawable.category_icon,
            accent
        )

        // This is re-evaluated on every recomposition, so changing the engine shows or hides the
        // IOP row.
        val emulatorDefaultSelected = currentEngine.value == "default"
        // The value is assigned before saveSettings, so the saved file holds the new value. It is
        // then pushed to the native side through NativeAppBridge.
        fun iopRecompilerChanged(state: MutableState<Boolean>, checked: Boolean) {
            state.value = checked
            activity.settingsSaves.iopRecompiler = checked
            activity.settingsSaves.saveSettings(ctx)
            Log.w("IopRecompilerToggle", "SettingsActivity Switch: user set iopRecompilerEnabled=$checked (saved to ${activity.settingsSaves.currentGameFilename})")
            NativeAppBridge.setEnableIopRecompiler(checked)
        }
        // The IOP recompiler switch belongs to the default engine.
        if (emulatorDefaultSelected) {
            // The starting value comes from activity.settingsSaves rather than AppSettings, unlike
            // the other switches in this group.
            val iopRecompiler = remember { mutableStateOf(activity.settingsSaves.iopRecompiler) }
            GroupedSwitchRow(
                stringResource(R.string.settings_iop_recompiler),
                iopRecompiler.value,
                { iopRecompilerChanged(iopRecompiler, it) },
                stringResource(R.string.settings_iop_recompiler_desc),
                R.drawable.ic_flash,
                accent
            )
        }
    }
}
