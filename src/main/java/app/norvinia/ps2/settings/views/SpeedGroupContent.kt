/*
 * Builds the rows of the speed settings group: limiter mode and VSync for every engine, plus
 * target speed, FPS cap and frame skip only when isArmSX2 is true. Each control follows the same
 * path on change: it updates its Compose state, copies the value into settingsSaves, calls the
 * matching NativeAppBridge setter only when applySettings is true, then saves the settings through
 * the context. Limiter and VSync use states held by the caller, while the ARM-only rows seed
 * remembered local states from settingsSaves once.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.math.round
import kotlin.math.roundToInt

@Composable
internal fun SpeedGroupContent(
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    color: Color,
    isArmSX2: Boolean,
    limiterModeState: MutableIntState,
    vsyncModeState: MutableIntState,
) {
    // ── Limiter Mode (all engines) ──────────────────────────────────
    val limiterOptions = listOf(
        "normal", "Turbo", stringResource(R.string.settings_slow),
        stringResource(R.string.settings_unlimited),
    )
    // The limiter index is also the stored value, so the option order above is the saved encoding.
    // Index 0 ("normal") is the only mode that enables the target speed row below.
    var limiterModeValue by limiterModeState
    GroupedChoiceRow(
        title = stringResource(R.string.settings_limiter_mode),
        subtitle = stringResource(R.string.increases_game_speed),
        icon = R.drawable.ic_flash,
        iconColor = color,
        options = limiterOptions,
        selectedIndex = limiterModeValue,
        onSelect = { idx ->
            limiterModeValue = idx
            settingsSaves.limiterMode = idx
            if (applySettings) NativeAppBridge.speedhackLimitermode(idx)
            settingsSaves.saveSettings(context)
        },
    )
    // run only scopes limiterIsNormal and nomSpeed to this block; it changes nothing at runtime.
    if (isArmSX2) {
        run {
            val limiterIsNormal = limiterModeValue == 0

            // ── Target Speed slider (SX2/ARM only) ───────────────────────────
            var nomSpeed by remember { mutableFloatStateOf(settingsSaves.nominalSpeed.toFloat()) }
            val targetSpeedValueText = "${nomSpeed.roundToInt()}%"

            GroupedDialogRow(
                title = stringResource(R.string.settings_target_speed),
                value = targetSpeedValueText,
                icon = R.drawable.ic_clock,
                iconColor = color,
                enabled = limiterIsNormal,
            ) {
                // Every slider move is applied and saved at once, so the dialog only closes. The
                // range matches what loading accepts (50..150), one position per whole percent;
                // the core takes the percentage, e.g. 150.
                val targetPct = nomSpeed
                SettingsDialogSlider(
                    value = targetPct,
                    onValueChange = { v ->
                        nomSpeed = v
                        settingsSaves.nominalSpeed = v.roundToInt()
                        if (applySettings) NativeAppBridge.setNominalSpeed(v.roundToInt())
                        settingsSaves.saveSettings(context)
                    },
                    valueRange = 50f..150f,
                    label = "${targetPct.roundToInt()}%",
                    steps = 99,
                    startLabel = "50%", endLabel = "150%",
                )
            }
        }
    }

    // ── VSync ────────────────────────────────────────────────────────
    val vsyncOptions = listOf("Off", "On", "Adaptive")
    // VSync mode: 0=Off, 1=On, 2=Adaptive
    var vsyncModeValue by vsyncModeState
    // Unlike the ARM-only rows, VSync reads a state held by the caller, so a mode picked here is
    // seen by anything else that shares vsyncModeState.
    GroupedChoiceRow(
        title = "VSync",
        icon = R.drawable.ic_sync,
        iconColor = color,
        options = vsyncOptions,
        selectedIndex = vsyncModeValue,
        onSelect = { idx ->
            vsyncModeValue = idx
            settingsSaves.vsyncMode = idx
            if (applySettings) NativeAppBridge.setVsyncMode(idx)
            settingsSaves.saveSettings(context)
        },
    )

    // ── FPS Cap (ARM/SX2 only) ────────────────────────────────────────────
    if (isArmSX2) {
        var fpsCapEnabled by remember { mutableStateOf(settingsSaves.fpsCapEnabled) }
        var fpsCap by remember { mutableIntStateOf(settingsSaves.fpsCap) }

        // Highest selectable cap: the game's nominal frame rate, or 60 when it is unknown
        val maxFps = remember {
            // Read once when first composed, since remember has no keys: 59.94 rounds to 60, 50
            // stays 50, and anything at or below 1 falls back to 60.
            val nominalFrameRate = NativeAppBridge.getNominalFrameRate()
            if (nominalFrameRate > 1f) round(nominalFrameRate).toInt() else 60
        }
        // Clamped for display only, while fpsCap keeps the raw saved value until the slider moves.
        // For example, a saved 120 with maxFps 60 shows 60 while fpsCap is still 120.
        val fpsCapValue = fpsCap.coerceIn(24, maxFps)

        // The slider stores the cap even while the cap is disabled, but native then gets 0, so
        // moving the slider with the switch off changes only the saved value. MetricsManager is
        // notified after the save, so it sees the new settings.
        val onFpsCapChange: (Int) -> Unit = { cap ->
            fpsCap = cap
            settingsSaves.fpsCap = cap
            if (applySettings) NativeAppBridge.setFpsCap(if (fpsCapEnabled) cap else 0)
            settingsSaves.saveSettings(context)
            MetricsManager.notifyChange(settingsSaves)
        }

        val fpsCapDisplay = if (fpsCapEnabled) "$fpsCapValue" else stringResource(R.string.settings_grp_off)

        GroupedDialogRow(
            title = stringResource(R.string.settings_fps_cap),
            value = fpsCapDisplay,
            subtitle = stringResource(R.string.settings_fps_cap_desc),
            icon = R.drawable.metrics_ic,
            iconColor = color,
        ) {
            // The dialog only closes: the value is set on each interaction.
            // Turning the cap off sends 0 to native but still saves the clamped cap, so
            // turning it back on restores the same value.
            GroupedSwitchRow(
                "Enable",
                subtitle = "Set custom FPS cap",
                checked = fpsCapEnabled,
                onCheckedChange = { on ->
                    fpsCapEnabled = on
                    val capVal = fpsCapValue
                    val effectiveCap = if (on) capVal else 0
                    settingsSaves.fpsCapEnabled = on
                    settingsSaves.fpsCap = capVal
                    if (applySettings) NativeAppBridge.setFpsCap(effectiveCap)
                    settingsSaves.saveSettings(context)
                    MetricsManager.notifyChange(settingsSaves)
                },
            )
            // steps counts the stops between the ends, so maxFps - 25 gives one stop per whole
            // fps: with maxFps 60 that is 35 steps and 37 positions, 24 through 60.
            SettingsDialogSlider(
                value = fpsCapValue.toFloat(),
                onValueChange = { v -> onFpsCapChange(v.roundToInt()) },
                valueRange = 24f..maxFps.toFloat(),
                label = "$fpsCapValue",
                steps = (maxFps - 25).coerceAtLeast(0),
                startLabel = "24", endLabel = "$maxFps",
            )
        }

        // ── Frame Skip ─────────────────────────────────────────────────
        var frameSkipValue by remember { mutableIntStateOf(settingsSaves.frameSkip) }
        // Zero means no frames are skipped and is shown as "off", here and in the list.
        val frameSkipDisplayVal = if (frameSkipValue == 0) "off" else "$frameSkipValue"

        // Unlike the FPS cap, frame skip sends native the same value it saves, and it notifies no
        // metrics listener.
        val onFrameSkipChange: (Int) -> Unit = { skip ->
            frameSkipValue = skip
            settingsSaves.frameSkip = skip
            if (applySettings) NativeAppBridge.setFrameSkip(skip)
            settingsSaves.saveSettings(context)
        }

        GroupedDialogRow(
            title = stringResource(R.string.settings_frame_skip),
            value = frameSkipDisplayVal,
            subtitle = stringResource(R.string.settings_frame_skip_desc),
            icon = R.drawable.double_down_icon,
            iconColor = color,
        ) {
            // A list index maps to a skip count through this list, so picking index 2 stores 2.
            val frameSkipOptions = listOf(0, 1, 2, 3)
            val frameSkipOptStrings = frameSkipOptions.map {
                if (it == 0) "off" else it.toString()
            }
            // A saved frame skip outside 0..3 makes indexOf return -1, which coerceIn turns into
            // 0. "off" is then highlighted, while the stored value stays the same until the user
            // picks an option.
            SettingsChoiceList(
                options = frameSkipOptStrings,
                selectedIndex = frameSkipOptions.indexOf(frameSkipValue).coerceIn(0, frameSkipOptions.lastIndex),
                onSelect = { idx -> onFrameSkipChange(frameSkipOptions[idx]) },
            )
        }
    }
}
