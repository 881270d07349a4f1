package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves

/**
 * Column body for the emulation settings screen. Each row keeps the same order on change: UI state
 * first, then the matching SettingsSaves field, then the native renderer only when applySettings
 * is true, then a save to disk. The save runs whether or not the change was applied natively.
 */
private class EmulationSettingsContent(
    private val settingsSaves: SettingsSaves,
    private val applySettings: Boolean,
    private val context: Context,
    private val color: Color,
    private val mipmapModeValueDelegate: MutableIntState,
    private val halfPixelValueDelegate: MutableIntState,
    private val tPreloadingValueDelegate: MutableIntState,
    private val accurateBlendingValueDelegate: MutableIntState,
    private val selectedGPUDelegate: MutableIntState,
    private val textureFilteringValueDelegate: MutableIntState,
    private val trilinearFilteringValueDelegate: MutableIntState,
    private val casModeValueDelegate: MutableIntState,
    private val casSharpnessValueDelegate: MutableFloatState,
    private val manualHardwareFixesValueDelegate: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C591@30533L39,593@30667L313,589@30425L657,605@31145L44,606@31245L41,608@31372L320,604@31099L695,620@31857L50,621@31953L40,623@32089L319,619@31811L699,639@32859L332,647@33227L47,635@32618L760,662@33934L332,670@34302L47,658@33729L724,685@35000L407,693@35443L49,681@34791L805,740@37671L49,742@37816L341,750@38193L54,739@37625L725,756@38564L57,761@38843L336,768@39215L52,757@38638L788,774@39564L63,779@39864L354,786@40254L59,775@39644L828,792@40556L61,796@40793L357,803@41186L55,793@40634L766,809@41491L60,813@41734L363,820@42133L59,810@41568L783,826@42424L56,830@42645L342,837@43023L54,827@42497L739:EmulationSettings.kt#aml7bf"
        )
        // When the composer allows skipping and the change mask shows no relevant input changed,
        // the whole body is skipped. The trace start below is then never opened, so no trace end
        // is needed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Paired with the traceEventEnd check at the bottom. Both run only while a trace is
        // active.
        if (isTraceInProgress()) {
            traceEventStart(
                -521122035,
                changed,
                -1,
                "app.norvinia.ps2.settings.views.EmulationSettings.<anonymous>.<anonymous>.<anonymous> (EmulationSettings.kt:589)"
            )
        }
        // The selected index is stored and sent unchanged, so index 0 to 3 must keep this order.
        // Only the third label is localized.
        val mipmapModes =
            listOf("auto", "off", stringResource(R.string.settings_basic, composer, 0), "full")
        val mipmapModeValue = mipmapModeValueDelegate.intValue
        // Each startReplaceGroup must be matched by the endReplaceGroup below before the next
        // group starts. The numeric key identifies this group among its siblings.
        composer.startReplaceGroup(106666732)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        // Non-short-circuit `or` makes all three changed calls run on every pass, so the composer
        // reads the same slots in the same order each time. With `||`, a true first term would
        // skip the later reads and shift every slot after it.
        val mipmapInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        // Composer.Empty marks a slot that has never been written, so the first composition always
        // builds the callback.
        var mipmapRemembered: Any? = composer.rememberedValue()
        // The lambda is rebuilt only when settingsSaves, applySettings or context differs from the
        // last pass, or when the slot is still empty on first composition. Otherwise the same
        // instance is passed down, so the row sees an unchanged callback.
        if (mipmapInvalid || mipmapRemembered === Composer.Empty) {
            val onMipmapChange = { value: Int ->
                mipmapModeValueDelegate.intValue = value
                settingsSaves.mipmapMode = value
                if (applySettings) {
                    NativeAppBridge.renderMipmap(value)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onMipmapChange)
            mipmapRemembered = onMipmapChange
        }
        composer.endReplaceGroup()
        // This slot is written only with the lambda built in the group above, so the cast matches
        // what was stored.
        @Suppress("UNCHECKED_CAST")
        val onMipmapModeChange: Function1<Int, Unit> =
            mipmapRemembered as Function1<Int, Unit>
        GroupedChoiceRow(
            title = "Mipmap",
            options = mipmapModes,
            selectedIndex = mipmapModeValue,
            onSelectedChange = onMipmapModeChange,
            subtitle = null,
            icon = R.drawable.eye_icon,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 6,
            `$default` = 144
        )
        val halfPixelTitle = stringResource(R.string.settings_half_pixel, composer, 0)
        // Index 0 to 2 is passed straight to settings and native code, so reordering these labels
        // changes the meaning of saved values.
        val halfPixelModes = listOf(
            "off",
            "normal",
            stringResource(R.string.settings_special, composer, 0),
        )
        val halfPixelValue = halfPixelValueDelegate.intValue
        composer.startReplaceGroup(106689299)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val halfPixelInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var halfPixelRemembered: Any? = composer.rememberedValue()
        if (halfPixelInvalid || halfPixelRemembered === Composer.Empty) {
            val onHalfPixelChange = { value: Int ->
                halfPixelValueDelegate.intValue = value
                settingsSaves.halfPixel = value
                if (applySettings) {
                    NativeAppBridge.renderHalfpixeloffset(value)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onHalfPixelChange)
            halfPixelRemembered = onHalfPixelChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onHalfPixelValueChange: Function1<Int, Unit> =
            halfPixelRemembered as Function1<Int, Unit>
        GroupedChoiceRow(
            title = halfPixelTitle,
            options = halfPixelModes,
            selectedIndex = halfPixelValue,
            onSelectedChange = onHalfPixelValueChange,
            subtitle = null,
            icon = R.drawable.eye_icon,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 0,
            `$default` = 144
        )
        val preloadingTitle = stringResource(R.string.settings_texture_pre_load, composer, 0)
        // Index 0 to 2 maps directly to tPreloading and the native call. The middle label comes
        // from resources.
        val preloadingModes = listOf(
            "off",
            stringResource(R.string.settings_partil, composer, 0),
            "full",
        )
        val tPreloadingValue = tPreloadingValueDelegate.intValue
        composer.startReplaceGroup(106712242)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val preloadingInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var preloadingRemembered: Any? = composer.rememberedValue()
        if (preloadingInvalid || preloadingRemembered === Composer.Empty) {
            val onPreloadingChange = { value: Int ->
                tPreloadingValueDelegate.intValue = value
                settingsSaves.tPreloading = value
                if (applySettings) {
                    NativeAppBridge.renderPreloading(value)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onPreloadingChange)
            preloadingRemembered = onPreloadingChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onTPreloadingChange: Function1<Int, Unit> =
            preloadingRemembered as Function1<Int, Unit>
        GroupedChoiceRow(
            title = preloadingTitle,
            options = preloadingModes,
            selectedIndex = tPreloadingValue,
            onSelectedChange = onTPreloadingChange,
            subtitle = null,
            icon = R.drawable.eye_icon,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 0,
            `$default` = 144
        )
        // Six levels, index 0 to 5, passed unchanged to accurateBlending and setAccurateBlending.
        val blendingLevels = listOf("Min", "Basic", "Med", "High", "Full", "Max")
        val accurateBlendingValue = accurateBlendingValueDelegate.intValue
        composer.startReplaceGroup(106736895)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val blendingInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var blendingRemembered: Any? = composer.rememberedValue()
        if (blendingInvalid || blendingRemembered === Composer.Empty) {
            val onBlendingChange = { value: Int ->
                accurateBlendingValueDelegate.intValue = value
                settingsSaves.accurateBlending = value
                if (applySettings) {
                    NativeAppBridge.setAccurateBlending(value)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onBlendingChange)
            blendingRemembered = onBlendingChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onAccurateBlendingChange: Function1<Int, Unit> =
            blendingRemembered as Function1<Int, Unit>
        val blendingDescription =
            stringResource(R.string.accurate_blending_desc, composer, 0)
        GroupedChoiceRow(
            title = "Accurate Blending",
            options = blendingLevels,
            selectedIndex = accurateBlendingValue,
            onSelectedChange = onAccurateBlendingChange,
            subtitle = blendingDescription,
            icon = R.drawable.ic_video_1,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 54,
            `$default` = 128
        )
        // The Vulkan renderer (GPU index 2) offers one extra mode.
        val selectedGPU = selectedGPUDelegate.intValue
        // "F+Spr" at index 3 exists only while selectedGPU is 2. Any other GPU gets a three-entry
        // list, where valid indices are 0 to 2.
        val textureFilteringModes =
            if (selectedGPU == 2) listOf("Near", "Force", "PS2", "F+Spr") else listOf(
                "Near",
                "Force",
                "PS2"
            )
        val textureFilteringValue = textureFilteringValueDelegate.intValue
        composer.startReplaceGroup(106771295)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val textureFilteringInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var textureFilteringRemembered: Any? = composer.rememberedValue()
        if (textureFilteringInvalid || textureFilteringRemembered === Composer.Empty) {
            val onTextureFilteringValueChange = { value: Int ->
                textureFilteringValueDelegate.intValue = value
                settingsSaves.textureFiltering = value
                if (applySettings) {
                    NativeAppBridge.setTextureFiltering(value)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onTextureFilteringValueChange)
            textureFilteringRemembered = onTextureFilteringValueChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onTextureFilteringChange: Function1<Int, Unit> =
            textureFilteringRemembered as Function1<Int, Unit>
        val textureFilteringDescription =
            stringResource(R.string.texture_filtering_desc, composer, 0)
        GroupedChoiceRow(
            title = "Texture Filtering",
            options = textureFilteringModes,
            selectedIndex = textureFilteringValue,
            onSelectedChange = onTextureFilteringChange,
            subtitle = textureFilteringDescription,
            icon = R.drawable.ic_video_1,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 6,
            `$default` = 128
        )
        // The GPU index is read again here, so this row recomposes with its own read when the
        // selected GPU changes.
        val selectedGPUForTrilinear = selectedGPUDelegate.intValue
        // The fourth entry, "Force" at index 3, is offered only when selectedGPU is 2. Because of
        // the offset above, it is stored and sent as 2.
        val trilinearModes =
            if (selectedGPUForTrilinear == 2) listOf("Auto", "Off", "PS2", "Force") else listOf(
                "Auto",
                "Off",
                "PS2"
            )
        val trilinearFilteringValue = trilinearFilteringValueDelegate.intValue
        composer.startReplaceGroup(106805482)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val trilinearInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var trilinearRemembered: Any? = composer.rememberedValue()
        if (trilinearInvalid || trilinearRemembered === Composer.Empty) {
            // Worked example: picking row 0 ("Auto") stores and sends -1, row 1 ("Off") sends 0,
            // and row 2 ("PS2") sends 1. The UI state keeps the raw row index, so the state and
            // the stored value always differ by one.
            val onTrilinearChange = { value: Int ->
                trilinearFilteringValueDelegate.intValue = value
                // The stored and native values are offset by one from the row index.
                settingsSaves.trilinearFiltering = value - 1
                if (applySettings) {
                    NativeAppBridge.setTrilinearFiltering(value - 1)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onTrilinearChange)
            trilinearRemembered = onTrilinearChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onTrilinearFilteringChange: Function1<Int, Unit> =
            trilinearRemembered as Function1<Int, Unit>
        val trilinearDescription =
            stringResource(R.string.trilinear_filtering_desc, composer, 0)
        GroupedChoiceRow(
            title = "Trilinear Filtering",
            options = trilinearModes,
            selectedIndex = trilinearFilteringValue,
            onSelectedChange = onTrilinearFilteringChange,
            subtitle = trilinearDescription,
            icon = R.drawable.ic_video_1,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 6,
            `$default` = 128
        )
        // Group of the CAS rows, which currently emit nothing.
        composer.startReplaceGroup(106826638)
        sourceInformation(composer, "702@35891L333,698@35663L753,720@36747L795,715@36517L1025")
        composer.endReplaceGroup()
        val manualFixesTitle = stringResource(R.string.settings_manual_hw_fixes, composer, 0)
        // Reading .value here ties this composition to the state. When the switch callback writes
        // it, this body runs again and the dependent rows below pick up the new enabled flag.
        val manualHardwareFixesValue = manualHardwareFixesValueDelegate.value
        composer.startReplaceGroup(106895528)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val manualFixesInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var manualFixesRemembered: Any? = composer.rememberedValue()
        if (manualFixesInvalid || manualFixesRemembered === Composer.Empty) {
            // The master switch itself is not gated. It always updates state, settings and save,
            // and it decides whether the four hardware-fix rows below accept input.
            val onManualFixesChange = { value: Boolean ->
                manualHardwareFixesValueDelegate.value = value
                settingsSaves.manualHardwareFixes = value
                if (applySettings) {
                    NativeAppBridge.setManualHardwareFixes(value)
                }
                settingsSaves.saveSettings(context)
            }
            composer.updateRememberedValue(onManualFixesChange)
            manualFixesRemembered = onManualFixesChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onManualHardwareFixesChange: Function1<Boolean, Unit> =
            manualFixesRemembered as Function1<Boolean, Unit>
        val manualFixesDescription =
            stringResource(R.string.settings_manual_hw_fixes_desc, composer, 0)
        GroupedSwitchRow(
            title = manualFixesTitle,
            checked = manualHardwareFixesValue,
            onCheckedChange = onManualHardwareFixesChange,
            subtitle = manualFixesDescription,
            icon = R.drawable.ic_shield,
            color = color,
            enabled = false,
            `$composer` = composer,
            `$changed` = 0,
            `$default` = 64
        )
        // No key is checked here, so this state is seeded from settingsSaves.hwAutoFlush only on
        // first composition. Later writes to that field from elsewhere do not reach the row while
        // this slot is kept.
        composer.startReplaceGroup(106919180)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        var autoFlushStateRemembered: Any? = composer.rememberedValue()
        if (autoFlushStateRemembered === Composer.Empty) {
            autoFlushStateRemembered = mutableIntStateOf(settingsSaves.hwAutoFlush)
            composer.updateRememberedValue(autoFlushStateRemembered)
        }
        val autoFlushState: MutableIntState =
            autoFlushStateRemembered as MutableIntState
        composer.endReplaceGroup()
        // Index 0 to 2 is stored in hwAutoFlush and sent as is.
        val autoFlushModes = listOf("off", "sprites", "on")
        val autoFlushValue = autoFlushState.intValue
        composer.startReplaceGroup(106928387)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val autoFlushInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var autoFlushRemembered: Any? = composer.rememberedValue()
        if (autoFlushInvalid || autoFlushRemembered === Composer.Empty) {
            // The manual-fixes flag is read when the callback runs, not when it is built. Flipping
            // that switch therefore takes effect without rebuilding this lambda, whose keys are
            // only settingsSaves, applySettings and context.
            val onAutoFlushValueChange =
                { value: Int ->
                    run {
                        // While manual hardware fixes are off, any selection is dropped. The
                        // state, the stored setting, the native call and the save are all skipped,
                        // so the row keeps showing its old value.
                        if (!manualHardwareFixesValueDelegate.value) {
                            Unit
                        } else {
                            autoFlushState.intValue = value
                            settingsSaves.hwAutoFlush = value
                            if (applySettings) {
                                NativeAppBridge.setAutoFlush(value)
                            }
                            settingsSaves.saveSettings(context)
                            Unit
                        }
                    }
                }
            composer.updateRememberedValue(onAutoFlushValueChange)
            autoFlushRemembered = onAutoFlushValueChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onAutoFlushChange: Function1<Int, Unit> =
            autoFlushRemembered as Function1<Int, Unit>
        val autoFlushDescription =
            stringResource(R.string.settings_hw_auto_flush_desc, composer, 0)
        // Read during composition, so the row recomposes and toggles its enabled look whenever
        // manual hardware fixes flips.
        val autoFlushEnabled = manualHardwareFixesValueDelegate.value
        GroupedChoiceRow(
            title = "Auto Flush",
            options = autoFlushModes,
            selectedIndex = autoFlushValue,
            onSelectedChange = onAutoFlushChange,
            subtitle = autoFlushDescription,
            icon = R.drawable.ic_shield,
            color = color,
            enabled = autoFlushEnabled,
            `$composer` = composer,
            `$changed` = 54,
            `$default` = 0
        )
        // Seeded once from settingsSaves.hwTextureInsideRt on first composition. There is no key,
        // so it is not refreshed from settings afterwards.
        composer.startReplaceGroup(106951186)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        var textureInsideRtStateRemembered: Any? = composer.rememberedValue()
        if (textureInsideRtStateRemembered === Composer.Empty) {
            textureInsideRtStateRemembered = mutableIntStateOf(settingsSaves.hwTextureInsideRt)
            composer.updateRememberedValue(textureInsideRtStateRemembered)
        }
        val textureInsideRtState: MutableIntState =
            textureInsideRtStateRemembered as MutableIntState
        composer.endReplaceGroup()
        // Index 0 to 2 is stored in hwTextureInsideRt and sent as is.
        val textureInsideRtModes = listOf("off", "inside", "merge")
        val textureInsideRtValue = textureInsideRtState.intValue
        composer.startReplaceGroup(106961077)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val textureInsideRtInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var textureInsideRtRemembered: Any? = composer.rememberedValue()
        if (textureInsideRtInvalid || textureInsideRtRemembered === Composer.Empty) {
            val onTextureInsideRtValueChange = { value: Int ->
                run {
                    // Same gate as Auto Flush. With manual fixes off, the selection is dropped and
                    // nothing is saved.
                    if (!manualHardwareFixesValueDelegate.value) {
                        Unit
                    } else {
                        textureInsideRtState.intValue = value
                        settingsSaves.hwTextureInsideRt = value
                        if (applySettings) {
                            NativeAppBridge.setTextureInsideRt(value)
                        }
                        settingsSaves.saveSettings(context)
                        Unit
                    }
                }
            }
            composer.updateRememberedValue(onTextureInsideRtValueChange)
            textureInsideRtRemembered = onTextureInsideRtValueChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onTextureInsideRtChange: Function1<Int, Unit> =
            textureInsideRtRemembered as Function1<Int, Unit>
        val textureInsideRtDescription =
            stringResource(R.string.settings_hw_texture_inside_rt_desc, composer, 0)
        val textureInsideRtEnabled = manualHardwareFixesValueDelegate.value
        GroupedChoiceRow(
            title = "Texture Inside RT",
            options = textureInsideRtModes,
            selectedIndex = textureInsideRtValue,
            onSelectedChange = onTextureInsideRtChange,
            subtitle = textureInsideRtDescription,
            icon = R.drawable.ic_shield,
            color = color,
            enabled = textureInsideRtEnabled,
            `$composer` = composer,
            `$changed` = 54,
            `$default` = 0
        )
        composer.startReplaceGroup(106982928)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        // Boolean state seeded once from settingsSaves.hwPreloadFrameData on first composition.
        var preloadFrameStateRemembered: Any? = composer.rememberedValue()
        if (preloadFrameStateRemembered === Composer.Empty) {
            preloadFrameStateRemembered = mutableStateOf(settingsSaves.hwPreloadFrameData)
            composer.updateRememberedValue(preloadFrameStateRemembered)
        }
        @Suppress("UNCHECKED_CAST")
        val preloadFrameState: MutableState<Boolean> =
            preloadFrameStateRemembered as MutableState<Boolean>
        composer.endReplaceGroup()
        val preloadFrameValue = preloadFrameState.value
        composer.startReplaceGroup(106990808)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val preloadFrameInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var preloadFrameRemembered: Any? = composer.rememberedValue()
        if (preloadFrameInvalid || preloadFrameRemembered === Composer.Empty) {
            val onPreloadFrameValueChange = {
                    v: Boolean ->
                run {
                    // Ignored while manual hardware fixes are off. The switch stays at its
                    // previous value.
                    if (!manualHardwareFixesValueDelegate.value) {
                        Unit
                    } else {
                        preloadFrameState.value = v
                        settingsSaves.hwPreloadFrameData = v
                        if (applySettings) {
                            NativeAppBridge.setPreloadFrameData(v)
                        }
                        settingsSaves.saveSettings(context)
                        Unit
                    }
                }
            }
            composer.updateRememberedValue(onPreloadFrameValueChange)
            preloadFrameRemembered = onPreloadFrameValueChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onPreloadFrameChange: Function1<Boolean, Unit> =
            preloadFrameRemembered as Function1<Boolean, Unit>
        val preloadFrameDescription =
            stringResource(R.string.settings_hw_preload_frame_desc, composer, 0)
        val preloadFrameEnabled = manualHardwareFixesValueDelegate.value
        GroupedSwitchRow(
            title = "Preload Frame Data",
            checked = preloadFrameValue,
            onCheckedChange = onPreloadFrameChange,
            subtitle = preloadFrameDescription,
            icon = R.drawable.ic_shield,
            color = color,
            enabled = preloadFrameEnabled,
            `$composer` = composer,
            `$changed` = 6,
            `$default` = 0
        )
        composer.startReplaceGroup(107012847)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        // Seeded once from settingsSaves.hwCPUFBConversion, with no key to refresh it later.
        var cpuFbConversionStateRemembered: Any? = composer.rememberedValue()
        if (cpuFbConversionStateRemembered === Composer.Empty) {
            cpuFbConversionStateRemembered = mutableStateOf(settingsSaves.hwCPUFBConversion)
            composer.updateRememberedValue(cpuFbConversionStateRemembered)
        }
        @Suppress("UNCHECKED_CAST")
        val cpuFbConversionState: MutableState<Boolean> =
            cpuFbConversionStateRemembered as MutableState<Boolean>
        composer.endReplaceGroup()
        val cpuFbConversionValue = cpuFbConversionState.value
        composer.startReplaceGroup(107020926)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val cpuFbConversionInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var cpuFbConversionRemembered: Any? = composer.rememberedValue()
        if (cpuFbConversionInvalid || cpuFbConversionRemembered === Composer.Empty) {
            val onCpuFbConversionValueChange = {
                    v: Boolean ->
                run {
                    // Gated on the manual-fixes flag read at call time. When it is off, neither
                    // the native call nor the save happens.
                    if (!manualHardwareFixesValueDelegate.value) {
                        Unit
                    } else {
                        cpuFbConversionState.value = v
                        settingsSaves.hwCPUFBConversion = v
                        if (applySettings) {
                            NativeAppBridge.setCPUFramebufferConversion(v)
                        }
                        settingsSaves.saveSettings(context)
                        Unit
                    }
                }
            }
            composer.updateRememberedValue(onCpuFbConversionValueChange)
            cpuFbConversionRemembered = onCpuFbConversionValueChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onCpuFbConversionChange: Function1<Boolean, Unit> =
            cpuFbConversionRemembered as Function1<Boolean, Unit>
        val cpuFbConversionDescription =
            stringResource(R.string.settings_hw_cpu_fb_conversion_desc, composer, 0)
        val cpuFbConversionEnabled = manualHardwareFixesValueDelegate.value
        GroupedSwitchRow(
            title = "CPU Framebuffer Conversion",
            checked = cpuFbConversionValue,
            onCheckedChange = onCpuFbConversionChange,
            subtitle = cpuFbConversionDescription,
            icon = R.drawable.ic_shield,
            color = color,
            enabled = cpuFbConversionEnabled,
            `$composer` = composer,
            `$changed` = 6,
            `$default` = 0
        )
        composer.startReplaceGroup(107042699)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        // Seeded once from settingsSaves.hwAlignSprite on first composition.
        var alignSpriteStateRemembered: Any? = composer.rememberedValue()
        if (alignSpriteStateRemembered === Composer.Empty) {
            alignSpriteStateRemembered = mutableStateOf(settingsSaves.hwAlignSprite)
            composer.updateRememberedValue(alignSpriteStateRemembered)
        }
        @Suppress("UNCHECKED_CAST")
        val alignSpriteState: MutableState<Boolean> =
            alignSpriteStateRemembered as MutableState<Boolean>
        composer.endReplaceGroup()
        val alignSpriteValue = alignSpriteState.value
        composer.startReplaceGroup(107050057)
        sourceInformation(composer, "CC(remember):EmulationSettings.kt#9igjgp")
        val alignSpriteInvalid =
            composer.changedInstance(settingsSaves) or composer.changed(applySettings) or composer.changedInstance(
                context
            )
        var alignSpriteRemembered: Any? = composer.rememberedValue()
        if (alignSpriteInvalid || alignSpriteRemembered === Composer.Empty) {
            val onAlignSpriteValueChange = {
                    v: Boolean ->
                run {
                    // Ignored unless manual hardware fixes are on at the moment of the toggle.
                    if (!manualHardwareFixesValueDelegate.value) {
                        Unit
                    } else {
                        alignSpriteState.value = v
                        settingsSaves.hwAlignSprite = v
                        if (applySettings) {
                            NativeAppBridge.setAlignSprite(v)
                        }
                        settingsSaves.saveSettings(context)
                        Unit
                    }
                }
            }
            composer.updateRememberedValue(onAlignSpriteValueChange)
            alignSpriteRemembered = onAlignSpriteValueChange
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        val onAlignSpriteChange: Function1<Boolean, Unit> =
            alignSpriteRemembered as Function1<Boolean, Unit>
        val alignSpriteDescription =
            stringResource(R.string.settings_hw_align_sprite_desc, composer, 0)
        val alignSpriteEnabled = manualHardwareFixesValueDelegate.value
        GroupedSwitchRow(
            title = "Align Sprite",
            checked = alignSpriteValue,
            onCheckedChange = onAlignSpriteChange,
            subtitle = alignSpriteDescription,
            icon = R.drawable.ic_shield,
            color = color,
            enabled = alignSpriteEnabled,
            `$composer` = composer,
            `$changed` = 6,
            `$default` = 0
        )
        // Closes the trace section opened at the top of this body.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    // Callback of the CAS mode row; the row itself is not emitted.
    private fun onCasModeChange(value: Int) {
        casModeValueDelegate.intValue = value
        settingsSaves.casMode = value
        // Follows the same order as the other rows: state, stored setting, native call only when
        // applySettings is true, then the save.
        if (applySettings) {
            NativeAppBridge.setCASMode(value)
        }
        settingsSaves.saveSettings(context)
    }
}
