/*
 * Draws one row of a single-choice list inside a lazy list, given the row's position in items.
 * When that position equals selectedIndex, the label turns bold in the primary colour and a check
 * icon appears. A click passes the position to onSelect through a remembered ChoiceItemClick.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style

class ChoiceItemContent(
    private val items: List<String>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside items, so callers must pass indices from 0 until items.size.
        val label = items[index]
        val selected = index == selectedIndex
        // Keyed on the callback and the index, so the same handler object is reused across
        // recompositions until either one changes.
        val onClick = remember(onSelect, index) { ChoiceItemClick(onSelect, index) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f makes the label fill the free width, which pushes the check icon to the
            // row's end.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = if (selected) Style.Color.Primary else Style.Color.TextColor,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
            // Check mark only on the selected entry
            if (selected) {
                Icon(
                    painter = rememberVectorPainter(Icons.Filled.Check),
                    contentDescription = null,
                    tint = Style.Color.Primary
                )
            }
        }
    }
}
