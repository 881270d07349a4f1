/*
 * Builds two settings rows: a BIOS language picker and a reset-to-defaults action. The language
 * row reads the current code once from the NVM file of the first BIOS found and turns it into an
 * option index. Picking a language writes the chosen id to every BIOS through BiosLanguageManager.
 * The reset row takes its values from a freshly constructed SettingsSaves and copies them in a
 * fixed order. They go first into the caller's Ref holders and Compose states, then into the
 * passed settingsSaves, which is persisted with saveSettings, and last, only if applySettings is
 * true, into the native bridge.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.BiosLanguageManager
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.jvm.internal.Ref

/**
 * The caller owns every state passed in. aspectRatio and gpu hold option indices, not stored
 * values, and reset overwrites them before copying them into aspectRatioSelected and selectedGPU.
 */
@Composable
internal fun ColumnScope.biosResetSettingsContent(
        context: Context,
        color: Color,
        aspectRatio: Ref.IntRef,
        gpu: Ref.IntRef,
        settingsSaves: SettingsSaves,
        applySettings: Boolean,
        aspectRatioSelected: MutableIntState,
        selectedGPU: MutableIntState,
        eECycleRateValue: MutableFloatState,
        eECycleSkipValue: MutableFloatState,
        limiterModeValue: MutableIntState,
        upscaleMultiplierValue: MutableFloatState,
        mipmapModeValue: MutableIntState,
        halfPixelValue: MutableIntState,
        tPreloadingValue: MutableIntState,
        casModeValue: MutableIntState,
        casSharpnessValue: MutableFloatState,
        accurateBlendingValue: MutableIntState,
        textureFilteringValue: MutableIntState,
        trilinearFilteringValue: MutableIntState,
        ambilightValue: MutableState<Boolean>,
        manualHardwareFixesValue: MutableState<Boolean>,
) {
    // Each entry pairs an id (first) with a label (second), and both derived lists keep the same
    // order, so an index chosen in the row selects the matching id.
    val languages = BiosLanguageManager.availableLanguages
    val languageOptions = languages.map { it.second }
    val languageIds = languages.map { it.first }

    // remember has no keys, so this runs once per composition and later changes to the BIOS files
    // are not read again here; when no BIOS file is found the code falls back to 1.
    val currentLanguageCode = remember {
        val biosFiles = BiosLanguageManager.findBiosFiles(context)
        if (biosFiles.isNotEmpty()) {
            val nvmFile = BiosLanguageManager.getNvmFileForBios(biosFiles.first())
            BiosLanguageManager.readLanguage(nvmFile)
        } else 1
    }

    // A code missing from the ids gives indexOf -1, which is clamped to the first option: ids [a,
    // b] with code c give index 0.
    val selectedLanguageIndex = remember {
        val index = languageIds.indexOf(currentLanguageCode)
        mutableIntStateOf(if (index >= 0) index else 0)
    }

    // The highlighted index changes on every tap, even when setLanguageForAllBios returns false;
    // only the confirmation toast depends on that result.
    GroupedChoiceRow(
        title = stringResource(R.string.settings_bios_language),
        options = languageOptions,
        selectedIndex = selectedLanguageIndex.intValue,
        onSelect = { index ->
            selectedLanguageIndex.intValue = index
            val langId = languageIds[index]
            if (BiosLanguageManager.setLanguageForAllBios(context, langId)) {
                Toast.makeText(
                        context,
                        context.getString(R.string.settings_bios_language_applied),
                        Toast.LENGTH_SHORT
                )
                        .show()
            }
        },
        subtitle = stringResource(R.string.settings_bios_language_desc),
        icon = R.drawable.category_icon,
        iconColor = color,
    )
    // settingsSaves is saved before any native call, so an exception from the bridge still leaves
    // the defaults persisted. The hw* flags near the end are stored only, with no state holder to
    // update here.
    GroupedActionRow(
        title = stringResource(R.string.settings_reset_settings),
        onClick = {
            val defaults = SettingsSaves()
            // Map stored values to option indices
            when (defaults.aspectRatio) {
                // Stored aspect values 0, 2 and 3 become option indices 0, 1 and 2. Any other
                // stored value, such as 1, leaves aspectRatio.element at whatever it held before.
                0 -> aspectRatio.element = 0
                2 -> aspectRatio.element = 1
                3 -> aspectRatio.element = 2
            }
            when (defaults.gpu) {
                // Same option order as the renderer row (Auto, SW, Vulkan, OpenGL): 13 maps to 1,
                // 14 to 2, 12 to 3 and any other value (Auto) to 0.
                12 -> gpu.element = 3
                13 -> gpu.element = 1
                14 -> gpu.element = 2
                else -> gpu.element = 0
            }

            aspectRatioSelected.intValue = aspectRatio.element
            selectedGPU.intValue = gpu.element
            eECycleRateValue.floatValue = defaults.eECycleRate.toFloat()
            eECycleSkipValue.floatValue = defaults.eECycleSkip.toFloat()
            limiterModeValue.intValue = defaults.limiterMode
            upscaleMultiplierValue.floatValue = defaults.upscaleMultiplier
            mipmapModeValue.intValue = defaults.mipmapMode
            halfPixelValue.intValue = defaults.halfPixel
            tPreloadingValue.intValue = defaults.tPreloading
            casModeValue.intValue = defaults.casMode
            casSharpnessValue.floatValue = defaults.casSharpness.toFloat()
            accurateBlendingValue.intValue = defaults.accurateBlending
            textureFilteringValue.intValue = defaults.textureFiltering
            trilinearFilteringValue.intValue = defaults.trilinearFiltering + 1

            settingsSaves.aspectRatio = defaults.aspectRatio
            settingsSaves.gpu = defaults.gpu
            settingsSaves.eECycleRate = defaults.eECycleRate
            settingsSaves.eECycleSkip = defaults.eECycleSkip
            settingsSaves.limiterMode = defaults.limiterMode
            settingsSaves.upscaleMultiplier = defaults.upscaleMultiplier
            settingsSaves.mipmapMode = defaults.mipmapMode
            settingsSaves.halfPixel = defaults.halfPixel
            settingsSaves.tPreloading = defaults.tPreloading
            settingsSaves.ambilightEnabled = defaults.ambilightEnabled
            ambilightValue.value = defaults.ambilightEnabled

            settingsSaves.casMode = defaults.casMode
            settingsSaves.casSharpness = defaults.casSharpness
            settingsSaves.accurateBlending = defaults.accurateBlending
            settingsSaves.textureFiltering = defaults.textureFiltering
            settingsSaves.trilinearFiltering = defaults.trilinearFiltering
            settingsSaves.manualHardwareFixes = defaults.manualHardwareFixes
            manualHardwareFixesValue.value = defaults.manualHardwareFixes

            settingsSaves.hwAutoFlush = defaults.hwAutoFlush
            settingsSaves.hwPreloadFrameData = defaults.hwPreloadFrameData
            settingsSaves.hwTextureInsideRt = defaults.hwTextureInsideRt
            settingsSaves.hwCPUFBConversion = defaults.hwCPUFBConversion
            settingsSaves.hwAlignSprite = defaults.hwAlignSprite
            settingsSaves.saveSettings(context)

            if (applySettings) {
                // Only these five values are pushed live; aspect ratio, renderer, cycle and the
                // other reset values are saved but not sent to NativeAppBridge in this block.
                NativeAppBridge.setAccurateBlending(defaults.accurateBlending)
                NativeAppBridge.setTextureFiltering(defaults.textureFiltering)
                NativeAppBridge.setTrilinearFiltering(defaults.trilinearFiltering)
                NativeAppBridge.setManualHardwareFixes(defaults.manualHardwareFixes)
                NativeAppBridge.setAmbilight(defaults.ambilightEnabled)
            }
            Toast.makeText(context, context.getString(R.string.settings_msg_reset), Toast.LENGTH_SHORT)
                    .show()
        },
        icon = R.drawable.ic_sync,
        iconColor = SettingsPalette.danger,
    )
}
