/*
 * Renders a settings row with a seven-position slider for the EE cycle rate, from -3 to 3. The
 * slider state is seeded from settingsSaves. Each change updates the label, stores the rounded
 * value, passes it to NativeAppBridge and then persists the settings.
 */
package app.norvinia.ps2.settings

import android.content.Context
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.Style
import app.norvinia.ps2.emulation.NativeAppBridge
import kotlin.math.roundToInt

@Composable
fun LazyItemScope.CycleRateItem(settingsSaves: SettingsSaves, context: Context) {
    // Read once from the saved integer on first composition. It is held as a float because Slider
    // works in floats, and every consumer rounds it back to an Int.
    val cycleRate = remember { mutableFloatStateOf(settingsSaves.eECycleRate.toFloat()) }
    // The label lives in its own state and is recomputed only inside the change handler, always
    // from the rounded position.
    val cycleRateText = remember { mutableStateOf(getCycleRatePercentage(cycleRate.floatValue.roundToInt())) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .height(48.dp)
            .background(Style.Color.background2, shape = RoundedCornerShape(6.dp)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Taxa de ciclo", modifier = Modifier.padding(start = 16.dp), color = Style.Color.textColor3, fontSize = 14.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                cycleRateText.value,
                modifier = Modifier.padding(end = 8.dp),
                color = Style.Color.textColor4,
                fontSize = 14.sp
            )
            // With valueRange -3..3 and steps = 5, the slider has five interior stops plus both
            // ends, giving the positions -3, -2, -1, 0, 1, 2, 3.
            Slider(
                value = cycleRate.floatValue,
                onValueChange = remember(settingsSaves, context) {
                    { value ->
                        cycleRate.floatValue = value
                        // Rounding maps a snapped float onto its integer stop, so a value such as
                        // 1.9999 becomes 2.
                        cycleRateText.value = getCycleRatePercentage(cycleRate.floatValue.roundToInt())
                        // The label, the saved setting and the native call all use the same
                        // rounded value, so they stay in agreement.
                        settingsSaves.eECycleRate = value.roundToInt()
                        NativeAppBridge.speedhackEecyclerate(value.roundToInt())
                        // Settings are written on every value change, including each stop passed
                        // during a drag, and only after the native side has received the new rate.
                        settingsSaves.saveSettings(context)
                    }
                },
                modifier = Modifier
                    .width(230.dp)
                    .padding(end = 5.dp),
                valueRange = -3f..3f,
                steps = 5,
                colors = SliderDefaults.colors(
                    thumbColor = Style.Color.background4,
                    activeTrackColor = Style.Color.primary,
                    inactiveTrackColor = Style.Color.background3,
                )
            )
        }
    }
}
