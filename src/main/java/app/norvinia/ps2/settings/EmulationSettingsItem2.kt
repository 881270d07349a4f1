/*
 * Renders one settings row for picking the graphics API from three labeled options. The stored
 * renderer id is 13, 14 or 12, which the code maps to and from the list positions 0, 1 and 2. A
 * pick updates settingsSaves, passes the new id to the native renderer through NativeAppBridge,
 * then saves the settings with the context.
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

internal class EmulationSettingsItem2(
    private val settingsSaves: SettingsSaves,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Map the stored renderer id to its index in the option list
        val selectedGpu = when (settingsSaves.gpu) {
            // The ids do not rise with position: a stored 12 shows as the third option, "OpenGL",
            // and 13 as the first, "SW".
            13 -> 0
            14 -> 1
            12 -> 2
            else -> 13
        }

        // The index is captured only on first composition; later edits to settingsSaves.gpu
        // elsewhere are not reflected here.
        val selectedItem = remember { mutableIntStateOf(selectedGpu) }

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
                text = "API gráfica",
                modifier = Modifier.padding(start = 16.dp),
                color = Style.Color.textColor3,
                fontSize = 14.sp
            )

            val gpu = listOf(
                "SW",
                "Vulkan",
                "OpenGL"
            )

            SelectItem(
                items = gpu,
                selectedItem = selectedItem.intValue,
                onSelectItem = { index ->
                    when (index) {
                        // These pairs must mirror the mapping above, or a saved choice would
                        // reopen on a different label; the id is written before renderGpu reads it
                        // back from settingsSaves.
                        0 -> settingsSaves.gpu = 13
                        1 -> settingsSaves.gpu = 14
                        2 -> settingsSaves.gpu = 12
                    }
                    selectedItem.intValue = index
                    NativeAppBridge.renderGpu(settingsSaves.gpu)
                    settingsSaves.saveSettings(context)
                }
            )
        }
    }
}
