/*
 * Builds the emulation settings screen as a lazy list of five groups. Stored values are read from
 * SettingsSaves once, on first composition, and held in remembered Compose state; a few of them
 * are first mapped to option indices. The same state objects are handed to several groups, so a
 * change made through one group is seen by every other group holding that object. The
 * isGameSettings flag reaches every group except the emulation group as applySettings.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Turns a rounded cycle-rate step into its label. Steps -3 to 3 each have their own label, and
 * anything outside that range, such as 5, falls back to "100%", the same label as step 0.
 */
fun getCycleRatePercentage(value: Int): String {
    return when (value) {
        -3 -> "50%"
        -2 -> "60%"
        -1 -> "75%"
        0 -> "100%"
        1 -> "130%"
        2 -> "180%"
        3 -> "300%"
        else -> "100%"
    }
}

@Composable
fun EmulationSettings(
    settingsSaves: SettingsSaves,
    isGameSettings: Boolean = true
) {
    val context = LocalContext.current
    // Worked out on every composition and passed only to the screen, speed and performance groups.
    val isArmSX2 = NativeAppBridge.isArmSX2Context(context)

    // Map saved values to option indices
    val initialAspectRatioIndex = when (settingsSaves.aspectRatio) {
        // Saved aspect ratio 0 maps to index 0, 2 to index 1 and 3 to index 2. Any other saved
        // value, including 1, lands on index 1, the same index as 2.
        0 -> 0
        2 -> 1
        3 -> 2
        else -> 1
    }

    // Saved GPU values 13, 14 and 12 map to indices 1, 2 and 3. Every other value gives index 0.
    val initialGpuIndex = when (settingsSaves.gpu) {
        12 -> 3
        13 -> 1
        14 -> 2
        else -> 0
    }

    // Each remember has no keys, so these states take their values from settingsSaves only on
    // first composition. Later recompositions keep whatever the user changed, even if
    // settingsSaves changes.
    val ambilightEnabled = remember { mutableStateOf(settingsSaves.ambilightEnabled) }
    val aspectRatioIndex = remember { mutableIntStateOf(initialAspectRatioIndex) }
    val gpuBackendIndex = remember { mutableIntStateOf(initialGpuIndex) }
    // The cycle rate and skip are stored as Int but held as Float state. The label below rounds
    // the rate back to a step.
    val eeCycleRate = remember { mutableFloatStateOf(settingsSaves.eECycleRate.toFloat()) }
    val eeCycleSkip = remember { mutableFloatStateOf(settingsSaves.eECycleSkip.toFloat()) }
    val speedLimiter = remember { mutableIntStateOf(settingsSaves.limiterMode) }
    val resolution = remember { mutableFloatStateOf(settingsSaves.upscaleMultiplier) }
    val mipmapFiltering = remember { mutableIntStateOf(settingsSaves.mipmapMode) }
    val halfPixel = remember { mutableIntStateOf(settingsSaves.halfPixel) }
    val texturePreloading = remember { mutableIntStateOf(settingsSaves.tPreloading) }
    val casMode = remember { mutableIntStateOf(settingsSaves.casMode) }
    val casSharpness = remember { mutableFloatStateOf(settingsSaves.casSharpness.toFloat()) }
    val accurateBlending = remember { mutableIntStateOf(settingsSaves.accurateBlending) }
    val textureFiltering = remember { mutableIntStateOf(settingsSaves.textureFiltering) }
    // The saved trilinear value is shifted up by one to form the state value, so a saved -1
    // becomes 0 and a saved 0 becomes 1.
    val trilinearFiltering = remember { mutableIntStateOf(settingsSaves.trilinearFiltering + 1) }
    val verticalSync = remember { mutableIntStateOf(settingsSaves.vsyncMode) }
    val manualHardwareFixes = remember { mutableStateOf(settingsSaves.manualHardwareFixes) }

    // Percentage label for the current EE cycle rate
    val cycleRatePercentage = remember {
        // derivedStateOf recomputes only when eeCycleRate changes. For example, 1.4 rounds to 1
        // and gives "130%", 1.5 rounds to 2 and gives "180%", and 2.6 rounds to 3 and gives
        // "300%".
        derivedStateOf {
            getCycleRatePercentage(eeCycleRate.floatValue.roundToInt())
        }
    }

    // Each group is one keyed item, so every group keeps its own identity in the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp)
    ) {
        // The screen group shares the GPU, filtering, blending, aspect ratio, resolution and
        // ambilight states with the graphics and emulation groups.
        item(key = "grp_screen") {
            with(
                EmulationSettingsItem(
                    applySettings = isGameSettings,
                    settingsSaves = settingsSaves,
                    context = context,
                    isArmSX2 = isArmSX2,
                    selectedGpuState = gpuBackendIndex,
                    textureFilteringState = textureFiltering,
                    trilinearFilteringState = trilinearFiltering,
                    accurateBlendingState = accurateBlending,
                    aspectRatioSelectedState = aspectRatioIndex,
                    upscaleMultiplierState = resolution,
                    ambilightState = ambilightEnabled
                )
            ) { Content() }
        }

        item(key = "grp_speed") {
            SpeedGroupItem(
                settingsSaves = settingsSaves,
                applySettings = isGameSettings,
                context = context,
                isArmSX2 = isArmSX2,
                limiterModeState = speedLimiter,
                vsyncModeState = verticalSync
            )
        }

        // Only this group reads the cycle-rate label. It also shares the rate and skip states with
        // the emulation group.
        item(key = "grp_performance") {
            performanceSettingsItem(
                isArmSX2 = isArmSX2,
                settingsSaves = settingsSaves,
                applySettings = isGameSettings,
                context = context,
                eECycleRateText = cycleRatePercentage,
                eECycleRateValue = eeCycleRate,
                eECycleSkipValue = eeCycleSkip
            )
        }

        item(key = "grp_graphics") {
            graphicsSettingsItem(
                settingsSaves = settingsSaves,
                applySettings = isGameSettings,
                context = context,
                mipmapModeValue = mipmapFiltering,
                halfPixelValue = halfPixel,
                tPreloadingValue = texturePreloading,
                accurateBlendingValue = accurateBlending,
                selectedGPU = gpuBackendIndex,
                textureFilteringValue = textureFiltering,
                trilinearFilteringValue = trilinearFiltering,
                casModeValue = casMode,
                casSharpnessValue = casSharpness,
                manualHardwareFixesValue = manualHardwareFixes
            )
        }

        // The two Ref.IntRef holders are new objects each time this item composes, and they start
        // from the initial mapped indices rather than the current state. Every state object from
        // this screen is passed here as well.
        item(key = "grp_emulation") {
            with(
                EmulationGroupItem(
                    context = context,
                    aspectRatio = Ref.IntRef().apply { element = initialAspectRatioIndex },
                    gpu = Ref.IntRef().apply { element = initialGpuIndex },
                    settingsSaves = settingsSaves,
                    applySettings = isGameSettings,
                    aspectRatioSelectedDelegate = aspectRatioIndex,
                    selectedGPUDelegate = gpuBackendIndex,
                    eECycleRateValueDelegate = eeCycleRate,
                    eECycleSkipValueDelegate = eeCycleSkip,
                    limiterModeValueDelegate = speedLimiter,
                    upscaleMultiplierValueDelegate = resolution,
                    mipmapModeValueDelegate = mipmapFiltering,
                    halfPixelValueDelegate = halfPixel,
                    tPreloadingValueDelegate = texturePreloading,
                    casModeValueDelegate = casMode,
                    casSharpnessValueDelegate = casSharpness,
                    accurateBlendingValueDelegate = accurateBlending,
                    textureFilteringValueDelegate = textureFiltering,
                    trilinearFilteringValueDelegate = trilinearFiltering,
                    ambilightValueDelegate = ambilightEnabled,
                    manualHardwareFixesValueDelegate = manualHardwareFixes
                )
            ) { invoke() }
        }
    }
}
