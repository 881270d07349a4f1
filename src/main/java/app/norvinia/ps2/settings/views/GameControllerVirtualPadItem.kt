/*
 * Builds the virtual-pad settings group. It creates remembered state for each switch and for
 * opacity, formats the opacity label, and hands everything to GameControllerVirtualPadContent as
 * the group's content.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.pads.DialsConfig
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.SettingsSaves
import kotlin.math.roundToInt

/** Virtual Pad group. */
internal class GameControllerVirtualPadItem(
    private val settingsSaves: SettingsSaves,
    private val context: Context,
    private val onMapGamepad: () -> Unit,
    private val hideGamePad: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val controls = SettingsPalette.controls
        // remember seeds these only on first composition, so later changes to DialsConfig made
        // elsewhere are not picked up until this item re-enters composition. The R3/L3 switch
        // reads R3 alone, because the content writes both together.
        var crossVisible = remember { mutableStateOf(DialsConfig.CROSS.visible) }
        var r3andL3Visible = remember { mutableStateOf(DialsConfig.R3.visible) }
        var rightStickVisible = remember { mutableStateOf(DialsConfig.RIGHT_STICK.visible) }
        var vibrate = remember { mutableStateOf(settingsSaves.vibrateDials) }
        // Displayed as an integer percentage.
        var opacityState = remember {
            // Opacity is loaded per game, keyed by the current game file name.
            mutableFloatStateOf(
                CleanPadManager.loadOpacityFor(context, settingsSaves.currentGameFilename))
        }
        val opacity by opacityState
        // Reading opacity through the delegate makes this item recompose when it changes; for
        // example, 0.756 becomes 75.6, rounds to 76 and shows "76%".
        val opacityText = "${(opacity * 100).roundToInt()}%"
        // A new content object is built on every recomposition, so it carries the current
        // opacityText; invoke(this) passes the group's content scope.
        SettingsGroup(
            title = stringResource(R.string.settings_grp_virtual_pad),
            iconRes = R.drawable.ic_gamepad,
            iconColor = controls,
            subtitle = stringResource(R.string.settings_grp_virtual_pad_sub),
            content = {
                GameControllerVirtualPadContent(
                    onMapGamepad,
                    controls,
                    opacityText,
                    crossVisible,
                    context,
                    settingsSaves,
                    r3andL3Visible,
                    rightStickVisible,
                    vibrate,
                    hideGamePad,
                    opacityState,
                ).invoke(this)
            },
        )
    }
}
