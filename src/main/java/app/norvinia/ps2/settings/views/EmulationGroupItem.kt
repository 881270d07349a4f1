/*
 * Builds the Emulation group of the settings list. Invoking it draws a SettingsGroup header in the
 * system accent colour, and every constructor field goes unchanged into biosResetSettingsContent
 * as that group's body. The class has no logic of its own. Because invoke is an extension on
 * LazyItemScope, it can only be called where a lazy-list item scope is the receiver, that is, from
 * inside an item block.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.jvm.internal.Ref

/**
 * The Emulation group (BIOS language, reset). Passes its state through to biosResetSettingsContent and owns none of it, so every write
 * made there lands in the caller's state. aspectRatio and gpu are shared Ref.IntRef boxes, so a
 * write to their element is seen by anyone holding the same box.
 */
class EmulationGroupItem(
    private val context: Context,
    private val aspectRatio: Ref.IntRef,
    private val gpu: Ref.IntRef,
    private val settingsSaves: SettingsSaves,
    private val applySettings: Boolean,
    private val aspectRatioSelectedDelegate: MutableIntState,
    private val selectedGPUDelegate: MutableIntState,
    private val eECycleRateValueDelegate: MutableFloatState,
    private val eECycleSkipValueDelegate: MutableFloatState,
    private val limiterModeValueDelegate: MutableIntState,
    private val upscaleMultiplierValueDelegate: MutableFloatState,
    private val mipmapModeValueDelegate: MutableIntState,
    private val halfPixelValueDelegate: MutableIntState,
    private val tPreloadingValueDelegate: MutableIntState,
    private val casModeValueDelegate: MutableIntState,
    private val casSharpnessValueDelegate: MutableFloatState,
    private val accurateBlendingValueDelegate: MutableIntState,
    private val textureFilteringValueDelegate: MutableIntState,
    private val trilinearFilteringValueDelegate: MutableIntState,
    private val ambilightValueDelegate: MutableState<Boolean>,
    private val manualHardwareFixesValueDelegate: MutableState<Boolean>,
) {
    /**
     * The LazyItemScope receiver is not used in the body; it only limits where this can be called.
     * Only the state holders are handed on, never their values, so this body reads none of them. A
     * change to one of them recomposes where biosResetSettingsContent reads it, not here.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Title, subtitle and icon come from resources. The trailing lambda is the group's
        // content.
        SettingsGroup(
            title = stringResource(R.string.settings_group_emulation),
            iconRes = R.drawable.settings_icon,
            iconColor = SettingsPalette.system,
            subtitle = stringResource(R.string.settings_grp_emulation_sub),
        ) {
            // The arguments are named, so their order can differ from the constructor's without
            // mixing values up. The same SettingsPalette.system colour goes to both the header and
            // the rows so they match. The parameter names here drop the Delegate suffix of the
            // fields.
            biosResetSettingsContent(
                context = context,
                color = SettingsPalette.system,
                aspectRatio = aspectRatio,
                gpu = gpu,
                settingsSaves = settingsSaves,
                applySettings = applySettings,
                aspectRatioSelected = aspectRatioSelectedDelegate,
                selectedGPU = selectedGPUDelegate,
                eECycleRateValue = eECycleRateValueDelegate,
                eECycleSkipValue = eECycleSkipValueDelegate,
                limiterModeValue = limiterModeValueDelegate,
                upscaleMultiplierValue = upscaleMultiplierValueDelegate,
                mipmapModeValue = mipmapModeValueDelegate,
                halfPixelValue = halfPixelValueDelegate,
                accurateBlendingValue = accurateBlendingValueDelegate,
                textureFilteringValue = textureFilteringValueDelegate,
                trilinearFilteringValue = trilinearFilteringValueDelegate,
                ambilightValue = ambilightValueDelegate,
                tPreloadingValue = tPreloadingValueDelegate,
                casModeValue = casModeValueDelegate,
                casSharpnessValue = casSharpnessValueDelegate,
                manualHardwareFixesValue = manualHardwareFixesValueDelegate,
            )
        }
    }
}
