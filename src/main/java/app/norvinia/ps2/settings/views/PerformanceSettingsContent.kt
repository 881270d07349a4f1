/*
 * Adds performance rows to a column inside a settings group, pushing every change through several
 * layers in a fixed order. Cycle rate and skip use MutableFloatState hoisted by the caller, so
 * their values live outside this function; the ArmSX2 switches and the affinity choice keep their
 * own remembered state, read from SettingsSaves on first composition. The early return after the
 * skip row cuts off the rest for other engines, and the core29 flag further gates two ArmSX2 rows.
 * VU AOT is the only row that bypasses SettingsSaves and stores through ArmSX2EngineSettings.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.ArmSX2EngineSettings
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.math.roundToInt

/**
 * Rows of the performance group: EE cycle rate and skip on every engine; IOP thread, instant VU1,
 * ADPF, thread affinity and VU AOT on ArmSX2. Like the other groups, a change updates the state,
 * the SettingsSaves field, the core (only when applySettings) and then the saved file.
 */
@Composable
internal fun ColumnScope.performanceSettingsContent(
    color: Color,
    isArmSX2: Boolean,
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    eECycleRateText: State<String>,
    eECycleRateValue: MutableFloatState,
    eECycleSkipValue: MutableFloatState,
) {
    GroupedDialogRow(
        title = stringResource(R.string.settings_cycle_rate),
        value = eECycleRateText.value,
        icon = R.drawable.metrics_ic,
        iconColor = color,
    ) {
        // Receives the same eECycleRateText State the row displays and the caller's
        // eECycleRateValue, so row and dialog read one source.
        EECycleRateDialogContent(settingsSaves, applySettings, context, eECycleRateValue, eECycleRateText)
    }

    // Skip levels 0..3, as the core takes them.
    val skipText = eECycleSkipValue.floatValue.roundToInt().toString()
    // skipText rounds the float slider value, so 1.6 shows as "2"; it serves as both the row value
    // and the slider label.
    GroupedDialogRow(
        title = stringResource(R.string.settings_cycle_skipping),
        value = skipText,
        icon = R.drawable.double_down_icon,
        iconColor = color,
    ) {
        // With steps = 2 the slider has two stops between its ends, giving the four positions 0,
        // 1, 2, 3. Every move stores the rounded value and, when applying, sends it to the core,
        // while the file is saved only once the drag ends.
        SettingsDialogSlider(
            value = eECycleSkipValue.floatValue,
            onValueChange = { v ->
                eECycleSkipValue.floatValue = v
                settingsSaves.eECycleSkip = v.roundToInt()
                if (applySettings) NativeAppBridge.speedhackEecycleskip(v.roundToInt())
            },
            valueRange = 0f..3f,
            label = skipText,
            steps = 2,
            startLabel = "0",
            endLabel = "3",
            onValueChangeFinished = { settingsSaves.saveSettings(context) },
        )
    }

    // Other engines end here, after the two cycle rows.
    if (!isArmSX2) return

    // IOP thread and VU AOT are only known to core 29 and later, as at boot.
    val core29 = remember { ArmSX2EngineSettings.hasCore29Options(context) }
    // hasCore29Options is read once thanks to remember, and both the IOP thread and VU AOT rows
    // reuse that result.
    if (core29) {
        val iopThread = remember { mutableStateOf(settingsSaves.iopThread) }
        // Order on toggle: local state, then the SettingsSaves field, then the core only when
        // applySettings, then the file; unlike the slider, a switch saves on every change.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_iop_thread),
            checked = iopThread.value,
            onCheckedChange = { v ->
                iopThread.value = v
                settingsSaves.iopThread = v
                if (applySettings) NativeAppBridge.setIopThread(v)
                settingsSaves.saveSettings(context)
            },
            subtitle = stringResource(R.string.settings_iop_thread_desc),
            icon = R.drawable.ic_flash,
            iconColor = color,
        )
    }

    val instantVU1 = remember { mutableStateOf(settingsSaves.instantVU1) }
    // Same write order as the IOP thread switch, without the core-version gate.
    GroupedSwitchRow(
        title = stringResource(R.string.settings_instant_vu1),
        checked = instantVU1.value,
        onCheckedChange = { v ->
            instantVU1.value = v
            settingsSaves.instantVU1 = v
            if (applySettings) NativeAppBridge.setInstantVU1(v)
            settingsSaves.saveSettings(context)
        },
        subtitle = stringResource(R.string.settings_instant_vu1_desc),
        icon = R.drawable.ic_flash,
        iconColor = color,
    )

    val adpf = remember { mutableStateOf(settingsSaves.adpfEnabled) }
    // Same write order again, calling setAdpfEnabled on the core when applying.
    GroupedSwitchRow(
        title = stringResource(R.string.settings_adpf),
        checked = adpf.value,
        onCheckedChange = { v ->
            adpf.value = v
            settingsSaves.adpfEnabled = v
            if (applySettings) NativeAppBridge.setAdpfEnabled(v)
            settingsSaves.saveSettings(context)
        },
        subtitle = stringResource(R.string.settings_adpf_desc),
        icon = R.drawable.metrics_ic,
        iconColor = color,
    )

    // Mode 0 leaves thread placement to the system; mode 1 keeps the emulator on the performance
    // cores.
    val affinityOptions = listOf("Auto", stringResource(R.string.settings_performance_cores))
    // The selected index is stored and sent to setAffinityMode unchanged, so option positions must
    // stay in mode order: index 0 is Auto, index 1 performance cores.
    val affinity = remember { mutableIntStateOf(settingsSaves.affinityMode) }
    GroupedChoiceRow(
        title = stringResource(R.string.settings_affinity_mode),
        options = affinityOptions,
        selectedIndex = affinity.intValue,
        onSelect = { idx ->
            affinity.intValue = idx
            settingsSaves.affinityMode = idx
            if (applySettings) NativeAppBridge.setAffinityMode(idx)
            settingsSaves.saveSettings(context)
        },
        subtitle = stringResource(R.string.settings_affinity_mode_desc),
        icon = R.drawable.settings_icon,
        iconColor = color,
    )

    // Same remembered core29 flag as the IOP thread row.
    if (core29) {
        // VU AOT is a device setting, not part of a game profile.
        val vuAot = remember { mutableStateOf(ArmSX2EngineSettings.isVuAotEnabled(context)) }
        // No saveSettings call here, because the value is written only through setVuAotEnabled and
        // never enters SettingsSaves.
        GroupedSwitchRow(
            title = stringResource(R.string.settings_vu_aot),
            checked = vuAot.value,
            onCheckedChange = { v ->
                vuAot.value = v
                ArmSX2EngineSettings.setVuAotEnabled(context, v)
                if (applySettings) NativeAppBridge.setVuAot(v)
            },
            subtitle = stringResource(R.string.settings_vu_aot_desc),
            icon = R.drawable.ic_flash,
            iconColor = color,
        )
    }
}
