/*
 * Builds the screen group of an emulator settings list in Compose, with rows for renderer, aspect
 * ratio, zoom, upscale multiplier, reverse orientation and, outside ArmSX2 mode, ambilight. Each
 * row reads its selection from a state holder, either passed into the constructor or remembered
 * locally. Each handler writes the choice to that state and to the shared SettingsSaves object and
 * persists it with saveSettings. Where a handler calls NativeAppBridge, it does so only when
 * applySettings is true. The blending and filtering state holders come from the caller, so the
 * renderer handler can reset selections this group never draws.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves

/**
 * When applySettings is false, changes are only stored and saved, and the NativeAppBridge calls
 * here are skipped.
 */
internal class EmulationSettingsItem(
    private val applySettings: Boolean,
    private val settingsSaves: SettingsSaves,
    private val context: Context,
    private val isArmSX2: Boolean,
    private val selectedGpuState: MutableIntState,
    private val textureFilteringState: MutableIntState,
    private val trilinearFilteringState: MutableIntState,
    private val accurateBlendingState: MutableIntState,
    private val aspectRatioSelectedState: MutableIntState,
    private val upscaleMultiplierState: MutableFloatState,
    private val ambilightState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val screenColor = SettingsPalette.screen

        SettingsGroup(stringResource(R.string.settings_group_screen), R.drawable.dislay_settings, screenColor, subtitle = stringResource(R.string.settings_grp_screen_sub)) {
            // The handler is remembered under applySettings, settingsSaves and context only, so it
            // is rebuilt only when one of those changes.
            GroupedChoiceRow(
                title = stringResource(R.string.settings_engine_api),
                options = listOf("Auto", "SW", "Vulkan", "OpenGL"),
                selectedIndex = selectedGpuState.intValue,
                onSelect = remember(applySettings, settingsSaves, context) {
                    { pos: Int ->
                        // Every renderer except Vulkan goes back to the default blending and filtering
                        if (pos != 2) {
                            // A newly constructed SettingsSaves supplies the fallback values.
                            // Blending is always reset, but each filtering option is reset only
                            // while its selection is at index 3.
                            val fresh = SettingsSaves()
                            if (applySettings) {
                                NativeAppBridge.setAccurateBlending(fresh.accurateBlending)
                                if (textureFilteringState.intValue == 3) NativeAppBridge.setTextureFiltering(fresh.textureFiltering)
                                if (trilinearFilteringState.intValue == 3) NativeAppBridge.setTrilinearFiltering(fresh.trilinearFiltering)
                            }
                            settingsSaves.accurateBlending = fresh.accurateBlending; accurateBlendingState.intValue = fresh.accurateBlending
                            if (textureFilteringState.intValue == 3) { settingsSaves.textureFiltering = fresh.textureFiltering; textureFilteringState.intValue = fresh.textureFiltering }
                            // The trilinear selection is set one above the stored value, so a
                            // fallback of 0 is saved as 0 but selects index 1.
                            if (trilinearFilteringState.intValue == 3) { settingsSaves.trilinearFiltering = fresh.trilinearFiltering; trilinearFilteringState.intValue = fresh.trilinearFiltering + 1 }
                        }
                        selectedGpuState.intValue = pos
                        // Positions map to engine codes: Auto gives -1, SW 13, Vulkan 14 and
                        // OpenGL 12. Any other position leaves the saved code unchanged.
                        when (pos) {
                            0 -> settingsSaves.gpu = -1
                            1 -> settingsSaves.gpu = 13
                            2 -> settingsSaves.gpu = 14
                            3 -> settingsSaves.gpu = 12
                        }
                        if (applySettings) {
                            // A failure to switch the renderer is swallowed, and the choice is
                            // still saved below.
                            try {
                                NativeAppBridge.renderGpu(settingsSaves.gpu)
                            } catch (e: Exception) {
                            }
                        }
                        settingsSaves.saveSettings(context)
                    }
                },
                subtitle = stringResource(R.string.change_if_textures_flicker_bugs),
                icon = R.drawable.ic_video_1,
                iconColor = screenColor
            )
            GroupedChoiceRow(
                title = stringResource(R.string.settings_screen_ratio),
                options = listOf("FULL", "4:3", "16:9"),
                selectedIndex = aspectRatioSelectedState.intValue,
                onSelect = remember(settingsSaves, applySettings, context) {
                    { pos: Int ->
                        aspectRatioSelectedState.intValue = pos
                        // Position 1 (4:3) is stored as 2 and position 2 (16:9) as 3, so the value
                        // 1 is never written by this row.
                        when (pos) { 0 -> settingsSaves.aspectRatio = 0; 1 -> settingsSaves.aspectRatio = 2; 2 -> settingsSaves.aspectRatio = 3 }
                        if (applySettings) NativeAppBridge.setAspectRatio(settingsSaves.aspectRatio)
                        settingsSaves.saveSettings(context)
                    }
                },
                icon = R.drawable.dislay_settings,
                iconColor = screenColor
            )
            val zoomLabels = arrayOf("0%", "-5%", "-10%", "-15%", "-20%", "-25%", "-30%", "-35%", "-40%", "-45%", "-50%")
            val zoomFactors = arrayOf(1f, 0.95f, 0.9f, 0.85f, 0.8f, 0.75f, 0.7f, 0.65f, 0.6f, 0.55f, 0.5f)
            // Finds the saved scale by exact float equality, once, because remember has no keys. A
            // scale not in the table, such as 0.97, leaves the index at -1.
            val zoomIndex = remember { var x = -1; for (i in zoomFactors.indices) if (zoomFactors[i] == settingsSaves.scale) { x = i; break }; mutableIntStateOf(x) }

            // Saves the zoom before forwarding it to the native side. For example, position 4
            // stores and applies 0.8 (the -20% label).
            GroupedChoiceRow(
                title = "Zoom",
                options = zoomLabels.toList(),
                selectedIndex = zoomIndex.intValue,
                onSelect = remember(zoomFactors, settingsSaves, context, applySettings) {
                    { pos: Int -> zoomIndex.intValue = pos; val zoom = zoomFactors[pos]; settingsSaves.scale = zoom; settingsSaves.saveSettings(context); if (applySettings) NativeAppBridge.setZoom(zoom) }
                },
                subtitle = stringResource(R.string.zoom_msg),
                icon = R.drawable.eye_icon,
                iconColor = screenColor
            )

            // These 22 factors pair by index with the 22 labels below, so an entry added or
            // removed in one list must be mirrored in the other.
            val upscaleScales = arrayOf(0.5f, 0.6f, 0.7f, 0.75f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.33f, 1.5f, 1.75f, 1.9f, 2f, 2.25f, 2.5f, 2.75f, 3f, 3.5f, 4f, 4.5f, 5f)
            val nativeW = stringResource(R.string.settings_native)
            val upscaleValues = listOf("0.5x $nativeW (~240p/SD)", "0.6x $nativeW (~270p)", "0.7x $nativeW (~314p)", "0.75x $nativeW (~338p)", "0.8x $nativeW (~360p/SD)", "0.9x $nativeW (~404p)", "1x $nativeW (PS2)", "1.1x $nativeW (~480p/SD)", "1.2x $nativeW (~538p)", "1.33x $nativeW (~596p)", "1.5x $nativeW (~672p)", "1.75x $nativeW (~720p/HD)", "1.9x $nativeW (~852p)", "2x $nativeW (~896p)", "2.25x $nativeW (~1080p/FHD)", "2.5x $nativeW (~1120p)", "2.75x $nativeW (~1240p)", "3x $nativeW (~1344p)", "3.5x $nativeW (~1440p/2K)", "4x $nativeW (~1790p)", "4.5x $nativeW (~2010p)", "5x $nativeW (~2160p/4k)")

            // The selected index is recomputed on every composition from the float state. A
            // multiplier absent from the table gives -1.
            GroupedChoiceRow(
                title = stringResource(R.string.settings_scale),
                options = upscaleValues,
                selectedIndex = upscaleScales.indexOfFirst { it == upscaleMultiplierState.floatValue },
                onSelect = remember(upscaleScales, settingsSaves, context, applySettings) {
                    { pos: Int ->
                        val scale = upscaleScales[pos]; Log.d("value_upscale", scale.toString()); settingsSaves.upscaleMultiplier = scale; settingsSaves.saveSettings(context); if (applySettings) NativeAppBridge.renderUpscalemultiplier(scale); upscaleMultiplierState.floatValue = scale
                    }
                },
                icon = R.drawable.ic_ranking,
                iconColor = screenColor
            )

            // Seeded once from the saved value. Unlike the other rows, its handler calls
            // SettingsSaves.notifySettingsChanged and makes no NativeAppBridge call.
            val reverseOrientation = remember { mutableStateOf(settingsSaves.reverseOrientation) }
            GroupedSwitchRow(
                title = stringResource(R.string.settings_reverse_orientation),
                checked = reverseOrientation.value,
                onCheckedChange = remember(settingsSaves, context) { { v: Boolean -> reverseOrientation.value = v; settingsSaves.reverseOrientation = v; settingsSaves.saveSettings(context); SettingsSaves.notifySettingsChanged(settingsSaves) } },
                icon = R.drawable.ic_sync,
                iconColor = screenColor
            )
            // In ArmSX2 mode the ambilight row is not composed at all, so ambilightState cannot be
            // changed from this group.
            if (!isArmSX2) {
                GroupedSwitchRow(
                    title = "Ambilight (Beta)",
                    checked = ambilightState.value,
                    onCheckedChange = remember(settingsSaves, applySettings, context) {
                        { v: Boolean -> ambilightState.value = v; settingsSaves.ambilightEnabled = v; if (applySettings) NativeAppBridge.setAmbilight(v); settingsSaves.saveSettings(context) }
                    },
                    subtitle = stringResource(R.string.settings_ambilight_desc),
                    icon = R.drawable.ic_kid_star,
                    iconColor = screenColor
                )
            }
        }
    }
}
