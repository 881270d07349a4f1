/*
 * Draws one settings row for the resolution scale as a Compose list item. It holds the multiplier
 * from settingsSaves in local state and uses it to build the label shown in a tappable box.
 * Tapping the box sets the expanded flag. That flag, settingsSaves, context and the label array
 * are passed to ResolutionScaleContent under a locally adjusted MaterialTheme.
 */
package app.norvinia.ps2.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.Style

/**
 * invoke is an extension on LazyItemScope, so it can only be called where a lazy list item scope
 * is the receiver.
 */
class ResolutionScaleItem(private val settingsSaves: SettingsSaves, private val context: Context) { @Composable fun LazyItemScope.invoke() {
        // remember has no key, so upscaleMultiplier is read only on the first composition of this
        // item.
        val internalResolutionValue = remember { mutableFloatStateOf(settingsSaves.upscaleMultiplier) }
        val expanded = remember { mutableStateOf(false) }
        // The labels are indexed by multiplier minus one, so the truncated multiplier must be
        // between 1 and 8 or the lookup below throws.
        val selected = arrayOf("(PS2)", "(~720p)", "(~1080p)", "(~1440p/2K)", "(~1620p)", "(~2160p/4K)", "(~2520p)", "(~2880p)")

        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .height(48.dp)
                .background(Style.Color.background2, RoundedCornerShape(6.dp))
        ) {
            Text(
                text = "Escala da resolução",
                color = Style.Color.textColor3,
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 16.dp)
            )
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .width(225.dp)
                    .height(38.dp)
                    .padding(end = 5.dp)
                    .clickable { expanded.value = true }
                    .background(Style.Color.background4, RoundedCornerShape(6.dp))
            ) {
                // For 1.0 the prefix is empty, giving " Nativo (PS2)"; for 3.0 it is "3x", and
                // index 2 gives "3x Nativo (~1080p)". A value of 1.5 truncates to 1, so it gets
                // the same text as 1.0.
                val resolutionText = if (internalResolutionValue.floatValue.toInt() == 1) "" else "${internalResolutionValue.floatValue.toInt()}x"
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                ) {
                    // The multiplier is 1-based, the label list is 0-based
                    Text(
                        text = resolutionText + " Nativo " + selected[internalResolutionValue.floatValue.toInt() - 1],
                        color = Style.Color.textColor3,
                        fontWeight = FontWeight.Bold
                    )
                }
                // This theme override (6 dp medium shape, background4 as primary) applies only
                // inside this block, to ResolutionScaleContent.
                MaterialTheme(
                    shapes = MaterialTheme.shapes.copy(
                        medium = RoundedCornerShape(6.dp)
                    ),
                    colorScheme =
                    MaterialTheme.colorScheme.copy(
                        primary = Style.Color.background4
                    )
                ) {
                    ResolutionScaleContent(expanded, settingsSaves, context, selected)
                }
            }
        }
    }
}
