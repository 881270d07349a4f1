/*
 * Draws the graphics rows of an emulation settings column and turns each pick into several
 * effects: a Compose state update, a write to a SettingsSaves field followed by saveSettings, and,
 * when applySettings is true, a call into NativeAppBridge. Most rows are driven by state objects
 * passed in by the caller, while the five hardware-fix rows keep their own remembered state seeded
 * from settingsSaves. The manual-fixes switch is read during composition to enable those five
 * rows, and read again inside their callbacks to drop picks while it is off. Option lists are
 * rebuilt on every recomposition, so the texture and trilinear lists follow selectedGPU as soon as
 * it changes.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves

/**
 * Column body of the graphics group on the emulation settings screen. Each row keeps the same order
 * on change: UI state first, then the matching SettingsSaves field, then the native renderer only
 * when applySettings is true, then a save to disk. The save runs whether or not the change was
 * applied natively.
 */
@Composable
internal fun ColumnScope.graphicsSettingsContent(
    settingsSaves: SettingsSaves,
    applySettings: Boolean,
    context: Context,
    color: Color,
    mipmapModeValue: MutableIntState,
    halfPixelValue: MutableIntState,
    tPreloadingValue: MutableIntState,
    accurateBlendingValue: MutableIntState,
    selectedGPU: MutableIntState,
    textureFilteringValue: MutableIntState,
    trilinearFilteringValue: MutableIntState,
    casModeValue: MutableIntState,
    casSharpnessValue: MutableFloatState,
    manualHardwareFixesValue: MutableState<Boolean>,
) {
    // The stored value is the row index itself, with no mapping: picking "full" sets
    // mipmapModeValue, settingsSaves.mipmapMode and the native argument all to 3. Only the third
    // label is localized; the index order stays fixed.
    val mipmapModes = listOf("auto", "off", stringResource(R.string.settings_basic), "full")
    // The callback is remembered with settingsSaves, applySettings and context as keys, so it is
    // rebuilt only when one of those changes. The state objects are not keys, so it keeps writing
    // to the mipmapModeValue it captured when first built. Every row below follows the same
    // pattern.
    GroupedChoiceRow(
        title = "Mipmap",
        options = mipmapModes,
        selectedIndex = mipmapModeValue.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                mipmapModeValue.intValue = value
                settingsSaves.mipmapMode = value
                // With applySettings false the native side is not told; the new value only reaches
                // SettingsSaves and saveSettings.
                if (applySettings) NativeAppBridge.renderMipmap(value)
                settingsSaves.saveSettings(context)
            }
        },
        icon = R.drawable.eye_icon,
        iconColor = color,
    )

    // Rows map to 0 "off", 1 "normal" and 2 for the localized third label, passed unchanged to
    // renderHalfpixeloffset.
    val halfPixelModes = listOf("off", "normal", stringResource(R.string.settings_special))
    GroupedChoiceRow(
        title = stringResource(R.string.settings_half_pixel),
        options = halfPixelModes,
        selectedIndex = halfPixelValue.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                halfPixelValue.intValue = value
                settingsSaves.halfPixel = value
                if (applySettings) NativeAppBridge.renderHalfpixeloffset(value)
                settingsSaves.saveSettings(context)
            }
        },
        icon = R.drawable.eye_icon,
        iconColor = color,
    )

    // Three levels, 0 to 2, stored and sent as the raw row index.
    val preloadingModes = listOf("off", stringResource(R.string.settings_partil), "full")
    GroupedChoiceRow(
        title = stringResource(R.string.settings_texture_pre_load),
        options = preloadingModes,
        selectedIndex = tPreloadingValue.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                tPreloadingValue.intValue = value
                settingsSaves.tPreloading = value
                if (applySettings) NativeAppBridge.renderPreloading(value)
                settingsSaves.saveSettings(context)
            }
        },
        icon = R.drawable.eye_icon,
        iconColor = color,
    )

    // Six levels, index 0 "Min" to 5 "Max", stored and sent unchanged, so picking "Med" sends 2.
    val blendingLevels = listOf("Min", "Basic", "Med", "High", "Full", "Max")
    GroupedChoiceRow(
        title = "Accurate Blending",
        options = blendingLevels,
        selectedIndex = accurateBlendingValue.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                accurateBlendingValue.intValue = value
                settingsSaves.accurateBlending = value
                if (applySettings) NativeAppBridge.setAccurateBlending(value)
                settingsSaves.saveSettings(context)
            }
        },
        subtitle = stringResource(R.string.accurate_blending_desc),
        icon = R.drawable.ic_video_1,
        iconColor = color,
    )

    // "F+Spr" at index 3 exists only while the Vulkan renderer (GPU index 2) is selected. Any other
    // GPU gets a three-entry list, where valid indices are 0 to 2.
    val textureFilteringModes =
        if (selectedGPU.intValue == 2) listOf("Near", "Force", "PS2", "F+Spr") else listOf("Near", "Force", "PS2")
    // selectedGPU.intValue is read while composing, so switching GPU recomposes this row with the
    // other list. textureFilteringValue itself is not touched by that switch and keeps whatever
    // index it held.
    GroupedChoiceRow(
        title = "Texture Filtering",
        options = textureFilteringModes,
        selectedIndex = textureFilteringValue.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                textureFilteringValue.intValue = value
                // The index is stored unchanged: "PS2" gives 2, and "F+Spr" gives 3.
                settingsSaves.textureFiltering = value
                if (applySettings) NativeAppBridge.setTextureFiltering(value)
                settingsSaves.saveSettings(context)
            }
        },
        subtitle = stringResource(R.string.texture_filtering_desc),
        icon = R.drawable.ic_video_1,
        iconColor = color,
    )

    // The fourth entry, "Force" at index 3, is offered only on Vulkan. Picking row 0 ("Auto")
    // stores and sends -1, row 1 ("Off") 0 and row 2 ("PS2") 1: the UI state keeps the raw row
    // index, so the state and the stored value always differ by one.
    val trilinearModes =
        if (selectedGPU.intValue == 2) listOf("Auto", "Off", "PS2", "Force") else listOf("Auto", "Off", "PS2")
    GroupedChoiceRow(
        title = "Trilinear Filtering",
        options = trilinearModes,
        selectedIndex = trilinearFilteringValue.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                trilinearFilteringValue.intValue = value
                // For the extra Vulkan row, picking "Force" (row 3) leaves trilinearFilteringValue
                // at 3 but stores and sends 2. The subtraction is written once for each target, so
                // SettingsSaves and the native call always get the same shifted value.
                settingsSaves.trilinearFiltering = value - 1
                if (applySettings) NativeAppBridge.setTrilinearFiltering(value - 1)
                settingsSaves.saveSettings(context)
            }
        },
        subtitle = stringResource(R.string.trilinear_filtering_desc),
        icon = R.drawable.ic_video_1,
        iconColor = color,
    )

    // The CAS rows (casModeValue, casSharpnessValue) are not shown: SettingsSaves.ENABLE_CAS is
    // false.

    // The master switch itself is not gated. It always updates state, settings and save, and it
    // decides whether the hardware-fix rows below accept input.
    val manualFixes = manualHardwareFixesValue.value
    // manualFixes is read from the state during composition. Flipping the switch therefore
    // recomposes this function, and the enabled argument of the five rows below picks up the new
    // value.
    GroupedSwitchRow(
        title = stringResource(R.string.settings_manual_hw_fixes),
        checked = manualFixes,
        onCheckedChange = remember(settingsSaves, applySettings, context) {
            { value: Boolean ->
                manualHardwareFixesValue.value = value
                settingsSaves.manualHardwareFixes = value
                // Turning manual fixes off does not reset or resend the five hardware-fix values.
                // They stay in SettingsSaves as last chosen.
                if (applySettings) NativeAppBridge.setManualHardwareFixes(value)
                settingsSaves.saveSettings(context)
            }
        },
        subtitle = stringResource(R.string.settings_manual_hw_fixes_desc),
        icon = R.drawable.ic_shield,
        iconColor = color,
    )

    // Each hardware-fix state is seeded from settingsSaves only on first composition. Its change
    // reads the manual-fixes flag at call time: while manual fixes are off the selection is dropped
    // (no state change, native call or save), so the row keeps showing its old value.
    val autoFlush = remember { mutableIntStateOf(settingsSaves.hwAutoFlush) }
    // enabled carries the flag as it was at composition, while the check inside onSelect reads
    // manualHardwareFixesValue at call time. A pick is therefore ignored whenever the flag is off,
    // whatever the row itself accepts.
    GroupedChoiceRow(
        title = "Auto Flush",
        options = listOf("off", "sprites", "on"),
        selectedIndex = autoFlush.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                if (manualHardwareFixesValue.value) {
                    autoFlush.intValue = value
                    // Rows map to 0 "off", 1 "sprites" and 2 "on", stored as the raw index.
                    settingsSaves.hwAutoFlush = value
                    if (applySettings) NativeAppBridge.setAutoFlush(value)
                    settingsSaves.saveSettings(context)
                }
            }
        },
        subtitle = stringResource(R.string.settings_hw_auto_flush_desc),
        icon = R.drawable.ic_shield,
        iconColor = color,
        enabled = manualFixes,
    )

    // remember has no keys here, so the state survives recompositions. It is not re-read from
    // settingsSaves if a different SettingsSaves instance is passed later.
    val textureInsideRt = remember { mutableIntStateOf(settingsSaves.hwTextureInsideRt) }
    GroupedChoiceRow(
        title = "Texture Inside RT",
        options = listOf("off", "inside", "merge"),
        selectedIndex = textureInsideRt.intValue,
        onSelect = remember(settingsSaves, applySettings, context) {
            { value: Int ->
                if (manualHardwareFixesValue.value) {
                    textureInsideRt.intValue = value
                    // Rows map to 0 "off", 1 "inside" and 2 "merge", stored and sent unchanged.
                    settingsSaves.hwTextureInsideRt = value
                    if (applySettings) NativeAppBridge.setTextureInsideRt(value)
                    settingsSaves.saveSettings(context)
                }
            }
        },
        subtitle = stringResource(R.string.settings_hw_texture_inside_rt_desc),
        icon = R.drawable.ic_shield,
        iconColor = color,
        enabled = manualFixes,
    )

    // The Boolean switches from here on use the same seeding, the same manual-fixes guard and the
    // same order (state, SettingsSaves field, optional native call, save) as the two choice rows
    // above.
    val preloadFrame = remember { mutableStateOf(settingsSaves.hwPreloadFrameData) }
    GroupedSwitchRow(
        title = "Preload Frame Data",
        checked = preloadFrame.value,
        onCheckedChange = remember(settingsSaves, applySettings, context) {
            { v: Boolean ->
                if (manualHardwareFixesValue.value) {
                    preloadFrame.value = v
                    settingsSaves.hwPreloadFrameData = v
                    // The native call sits inside the guard, so with manual fixes off nothing
                    // reaches the renderer even when applySettings is true.
                    if (applySettings) NativeAppBridge.setPreloadFrameData(v)
                    settingsSaves.saveSettings(context)
                }
            }
        },
        subtitle = stringResource(R.string.settings_hw_preload_frame_desc),
        icon = R.drawable.ic_shield,
        iconColor = color,
        enabled = manualFixes,
    )

    // Seeded from hwCPUFBConversion on first composition only; later changes to that field from
    // elsewhere are not reflected here.
    val cpuFbConversion = remember { mutableStateOf(settingsSaves.hwCPUFBConversion) }
    GroupedSwitchRow(
        title = "CPU Framebuffer Conversion",
        checked = cpuFbConversion.value,
        onCheckedChange = remember(settingsSaves, applySettings, context) {
            { v: Boolean ->
                if (manualHardwareFixesValue.value) {
                    cpuFbConversion.value = v
                    settingsSaves.hwCPUFBConversion = v
                    // setCPUFramebufferConversion gets the new Boolean directly; there is no index
                    // shift as in the trilinear row.
                    if (applySettings) NativeAppBridge.setCPUFramebufferConversion(v)
                    settingsSaves.saveSettings(context)
                }
            }
        },
        subtitle = stringResource(R.string.settings_hw_cpu_fb_conversion_desc),
        icon = R.drawable.ic_shield,
        iconColor = color,
        enabled = manualFixes,
    )

    // The last hardware-fix switch; like the others, its saveSettings call runs only while manual
    // fixes are on.
    val alignSprite = remember { mutableStateOf(settingsSaves.hwAlignSprite) }
    GroupedSwitchRow(
        title = "Align Sprite",
        checked = alignSprite.value,
        onCheckedChange = remember(settingsSaves, applySettings, context) {
            { v: Boolean ->
                if (manualHardwareFixesValue.value) {
                    alignSprite.value = v
                    settingsSaves.hwAlignSprite = v
                    // saveSettings runs after the native call, so even when applySettings is true
                    // the save happens only once that call has returned.
                    if (applySettings) NativeAppBridge.setAlignSprite(v)
                    settingsSaves.saveSettings(context)
                }
            }
        },
        subtitle = stringResource(R.string.settings_hw_align_sprite_desc),
        icon = R.drawable.ic_shield,
        iconColor = color,
        enabled = manualFixes,
    )
}
