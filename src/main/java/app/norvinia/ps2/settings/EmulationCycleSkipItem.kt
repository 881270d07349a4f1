/*
 * Renders a settings row whose slider picks a whole number from 0 to 3 and shows it as a
 * multiplier from 1x to 4x. On each change, the number is written to the shared SettingsSaves
 * object, pushed to the native side through NativeAppBridge and persisted with the given Context.
 * The slider position lives in local Compose state, seeded once from saves.eECycleSkip.
 */
package app.norvinia.ps2.settings

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge
import kotlin.math.roundToInt

@Composable
fun LazyItemScope.EmulationCycleSkipItem(saves: SettingsSaves, context: Context) {
    // Slider works on floats, so the saved int is held as a float here, and remember keeps it
    // across recompositions.
    var value by remember { mutableFloatStateOf(saves.eECycleSkip.toFloat()) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .height(48.dp)
            .background(Style.Color.background2, RoundedCornerShape(6.dp)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The outer row uses SpaceBetween, so this label sits at the left and the multiplier text
        // and slider are pushed to the right edge.
        Text(
            modifier = Modifier.padding(start = 16.dp),
            text = "Pulo de ciclo",
            color = Style.Color.textColor3,
            fontSize = 14.sp
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Adds one to the rounded position, so position 0 reads "1x" and position 3 reads
            // "4x".
            Text(
                modifier = Modifier.padding(end = 8.dp),
                text = "${value.roundToInt() + 1}x",
                color = Style.Color.textColor4,
                fontSize = 14.sp
            )
            // With valueRange 0f..3f and steps = 2 there are two interior stops, so the thumb
            // snaps to 0, 1, 2 or 3; dragging to 2f, for example, shows "3x" and stores 2. Each
            // onValueChange event, which fires repeatedly during a drag, updates local state,
            // writes the rounded value to saves, sends that same value to speedhackEecycleskip and
            // then calls saveSettings.
            Slider(
                modifier = Modifier.width(230.dp).padding(end = 5.dp),
                value = value,
                valueRange = 0f..3f,
                steps = 2,
                onValueChange = {
                    Log.d("valueXX", it.toString())
                    value = it
                    saves.eECycleSkip = it.roundToInt()
                    NativeAppBridge.speedhackEecycleskip(it.roundToInt())
                    saves.saveSettings(context)
                },
                colors = SliderDefaults.colors(
                    thumbColor = Style.Color.background4,
                    activeTrackColor = Style.Color.primary,
                    inactiveTrackColor = Style.Color.background3
                )
            )
        }
    }
}
