/*
 * Builds a two-pane settings screen in Compose: a rail of menu rows takes 30% of the width and the
 * caller's content takes the other 70%. SettingsMenuLayout passes the page list, the selected
 * index and the action list to SettingsMenuRail. The rail puts pages and actions in two MenuCard
 * groups, and each item is drawn by MenuRow. The selected index is compared only with page
 * positions, so action rows are never highlighted.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style

@Composable
internal fun SettingsMenuLayout(
    pages: List<SettingsMenuItem>,
    selected: Int,
    actions: List<SettingsMenuItem>,
    content: @Composable () -> Unit,
) {
    // Both weights are applied after the 10dp spacing is taken out, so the rail gets 0.3 and the
    // content 0.7 of the width that is left.
    Row(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SettingsMenuRail(
            pages = pages,
            selected = selected,
            actions = actions,
            modifier = Modifier
                .weight(0.3f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(16.dp))
                .background(Style.Color.background4),
        )

        Box(
            modifier = Modifier
                .weight(0.7f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(16.dp))
                .background(Style.Color.background4)
                .padding(vertical = 10.dp),
        ) {
            content()
        }
    }
}

@Composable
private fun SettingsMenuRail(
    pages: List<SettingsMenuItem>,
    selected: Int,
    actions: List<SettingsMenuItem>,
    modifier: Modifier,
) {
    // BoxWithConstraints exposes the height inside the 10dp vertical padding as maxHeight, which
    // the column below uses as its minimum height.
    BoxWithConstraints(modifier = modifier.padding(vertical = 10.dp)) {
        // With a minimum of the viewport height, SpaceBetween pins the pages card to the top and
        // the actions card to the bottom. When the rows are taller than the viewport, the column
        // grows and verticalScroll lets it scroll instead of clipping.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            MenuCard {
                // A row is highlighted only when its index equals selected, so selected = 2 marks
                // the third page. A negative or out-of-range value highlights nothing.
                pages.forEachIndexed { index, item ->
                    MenuRow(item = item, selected = index == selected)
                }
            }
            // SpaceBetween adds no extra gap once the content overflows, so this spacer keeps at
            // least 10dp between the two cards.
            Spacer(Modifier.height(10.dp))
            MenuCard {
                actions.forEach { item ->
                    MenuRow(item = item, selected = false)
                }
            }
        }
    }
}

@Composable
private fun MenuCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // The 1dp gaps between opaque rows let the card's translucent background show through as thin
    // separators.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Style.Color.background3.copy(alpha = 0.45f)),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
internal fun MenuRow(item: SettingsMenuItem, selected: Boolean) {
    val rowColor = if (selected) {
        // compositeOver blends 16% primary onto background2 and gives an opaque color, so the
        // highlighted row looks the same over any backdrop.
        Style.Color.primary.copy(alpha = 0.16f).compositeOver(Style.Color.background2)
    } else {
        Style.Color.background2
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowColor)
            .clickable(onClick = item.onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        SettingsIconBubble(
            icon = item.icon,
            tint = if (selected) Style.Color.primary else item.color,
            size = 30.dp,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = item.title,
            modifier = Modifier.weight(1f),
            color = if (selected) Style.Color.primary else Style.Color.textColor,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The arrow appears only on the selected page row, so unselected rows end at the title.
        if (selected) {
            Icon(
                painter = rememberVectorPainter(Icons.Filled.KeyboardArrowRight),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Style.Color.primary,
            )
        }
    }
}
