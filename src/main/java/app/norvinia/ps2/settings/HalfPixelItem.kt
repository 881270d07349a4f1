/*
 * Renders one settings row with a label and a three-option selector for the half-pixel offset. The
 * selected index starts from the value held in SettingsSaves. Choosing an option updates the row's
 * own state, writes the field back, applies it to the native renderer and persists the settings,
 * in that order.
 */
package app.norvinia.ps2.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge

class HalfPixelItem(
    private val saves: SettingsSaves,
    private val context: Context
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Read only on first composition: remember keeps this state across recompositions, so a
        // later change to saves.halfPixel made elsewhere is not picked up until the row re-enters
        // composition.
        val state = remember { mutableIntStateOf(saves.halfPixel) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .height(48.dp)
                .background(Style.Color.background2, RoundedCornerShape(6.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Half-pixel",
                modifier = Modifier.padding(start = 16.dp),
                color = Style.Color.textColor3,
                fontSize = 14.sp
            )
            // Keyed on saves and context so the same lambda is reused between recompositions;
            // state is itself remembered, so capturing it here stays valid.
            val onSelect = remember(saves, context) {
                { i: Int ->
                    state.intValue = i
                    saves.halfPixel = i
                    // The renderer gets the same index just stored, so the live render and the
                    // saved field agree before the write to storage.
                    NativeAppBridge.renderHalfpixeloffset(i)
                    saves.saveSettings(context)
                }
            }

            // The selected position is the stored integer, read against this list's order: a saved
            // 2 lines up with "especial".
            SelectItem(
                itenList = listOf("off", "normal", "especial"),
                positionItenSelected = state.intValue,
                onSelect = onSelect
            )
        }
    }
}
