/*
 * Renders one row of the emulation settings list where the user picks the screen aspect ratio from
 * three labeled options. The stored setting holds 0, 2 or 3, while the options are addressed by
 * position 0 to 2, so the code translates between the two in both directions. A pick writes the
 * new value into settingsSaves, hands it to the native side, then persists settingsSaves with the
 * context, in that order.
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

internal class EmulationSettingsItem1(
    private val settingsSaves: SettingsSaves,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Map the stored aspect ratio value to its index in the option list
        val selectedAspect = when (settingsSaves.aspectRatio) {
            // A stored 2 shows index 1, the "4:3" label; any other value, including 1, also falls
            // back to index 1.
            0 -> 0
            2 -> 1
            3 -> 2
            else -> 1
        }

        // remember reads the stored value only on first composition, so a change to
        // settingsSaves.aspectRatio made elsewhere does not move the highlight here.
        val selectedItem = remember { mutableIntStateOf(selectedAspect) }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .height(48.dp)
                .background(color = Style.Color.background2, RoundedCornerShape(6.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Proporção de tela",
                modifier = Modifier.padding(start = 16.dp),
                color = Style.Color.textColor3,
                fontSize = 14.sp
            )

            val aspectRatio = listOf(
                "FULL",
                "4:3",
                "16:9"
            )

            SelectItem(
                items = aspectRatio,
                selectedItem = selectedItem.intValue,
                onSelectItem = { index ->
                    when (index) {
                        // The stored value is set before the native call reads it back, so the
                        // bridge gets the new choice; an index outside 0..2 matches no branch and
                        // leaves the stored value unchanged.
                        0 -> settingsSaves.aspectRatio = 0
                        1 -> settingsSaves.aspectRatio = 2
                        2 -> settingsSaves.aspectRatio = 3
                    }
                    selectedItem.intValue = index
                    NativeAppBridge.setAspectRatio(settingsSaves.aspectRatio)
                    settingsSaves.saveSettings(context)
                }
            )
        }
    }
}
