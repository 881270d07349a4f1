/*
 * Shows the texture-preloading choice as a settings row and keeps three copies of it in step. The
 * row holds a local Compose state, the stored SettingsSaves field and the native renderer's
 * setting. Choosing an option updates all three, then persists the settings.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge

class EmulationSettingsPreloadingItem(private val settingsSaves: SettingsSaves, private val context: Context) {
    @Composable
    fun LazyItemScope.Draw() {
        // The saved value is read only when this state is first remembered, so later outside
        // changes to tPreloading do not show here until the item recomposes fresh.
        var mode by remember { mutableIntStateOf(settingsSaves.tPreloading) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).height(48.dp).background(Style.Color.background2, RoundedCornerShape(6.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Pré-carregamento de textura", color = Style.Color.textColor3, fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp))
            // The selector gets the three labels and the current Int; its callback delivers the
            // new Int.
            SelectItem(listOf("off", "parcial", "full"), mode) {
                mode = it
                // Assigned before saveSettings so the persisted settings carry the new value
                // rather than the old one.
                settingsSaves.tPreloading = mode
                NativeAppBridge.renderPreloading(it)
                settingsSaves.saveSettings(context)
            }
        }
    }
}
