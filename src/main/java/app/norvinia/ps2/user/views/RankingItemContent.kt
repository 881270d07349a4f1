/*
 * Lazy list item renderer that draws the ranking row at an index, coloring its ribbon by the
 * item's position.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import app.norvinia.ps2.user.RankingItem

internal class RankingItemContent(
    private val items: List<RankingItem>,
    private val prizeColorByPos: Map<Int, Color>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Positions absent from the map give a null color.
        val ribbonColor = prizeColorByPos[item.position]
        // Keyed on item, so the handler is rebuilt only when the row's item changes.
        val onClick = remember(item) { RankingItemClick(item = item) }
        RankingRow(
            item = item,
            rankColor = ribbonColor,
            onClick = onClick,
        )
    }
}
