/*
 * Renders a settings row where the user picks one of four limiter modes from a SelectItem. On
 * selection, the chosen index is stored in SettingsSaves, sent to the native side through
 * NativeAppBridge and persisted with the given Context.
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

@Composable
fun LazyItemScope.EmulationLimiterModeItem(saves: SettingsSaves, context: Context) {
    // Seeded once from saves.limiterMode, and remember keeps it across recompositions; it drives
    // which entry is highlighted.
    var value by remember { mutableIntStateOf(saves.limiterMode) }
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
            modifier = Modifier.padding(start = 16.dp),
            text = "Modo limitador",
            color = Style.Color.textColor3,
            fontSize = 14.sp
        )
        // The position in this list is the integer that is saved and passed to
        // speedhackLimitermode, so 0 means "normal" and 3 means "Ilimitado". Reordering the list
        // changes what stored values mean.
        SelectItem(
            listOf("normal", "Turbo", "Lento", "Ilimitado"),
            selectedIndex = value,
            onItemSelected = {
                saves.limiterMode = it
                NativeAppBridge.speedhackLimitermode(it)
                saves.saveSettings(context)
            }
        )
    }
}
