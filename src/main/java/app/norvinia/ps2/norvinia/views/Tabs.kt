/*
 * Renders a bottom-style bar with one clickable cell per tab in the shared
 * MainActivityNorvinia.tabs list, each holding a rounded pill and an icon. The bar keeps no
 * selection of its own: a tap only forwards the tab to the caller's click, and the pill fill and
 * icon tint are read from tab.active.value each time the bar composes.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Tab

/**
 * Draws one equal-width cell per entry in MainActivityNorvinia.tabs, in list order. A tap only calls
 * click with that tab, so the caller must update active; with no tabs, only the background bar
 * shows.
 */
@Composable
fun Tabs(
    click: ((tab: Tab) -> Unit)
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Style.Size.tabsHeight)
            .background(
                color = Style.Color.adsBackground
            )
    ) {
        // Every cell gets the same weight, so with four tabs each takes a quarter of the width
        // whatever its icon size.
        MainActivityNorvinia.tabs.forEach { tab ->
            Box (
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { click(tab) }
            ) {
                // The pill is 24dp tall, inset 5dp from each side of its cell and centred
                // vertically, so neighbouring active pills never touch.
                Surface(
                    modifier = Modifier
                        .height(24.dp)
                        .padding(5.dp, 0.dp)
                        .fillMaxWidth()
                        .align(Alignment.Center),
                    shape = RoundedCornerShape(30.dp),
                    color = when (tab.active.value) {
                        // Only the active tab gets a filled pill; inactive ones stay transparent
                        // so the bar background shows through.
                        true -> Style.Color.primary
                        false -> Style.Color.transparent
                    }
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                    ) {
                        // The tint flips against the pill, dark on the primary fill when active
                        // and primary on the bar otherwise, so the icon stays visible in both
                        // states; the title doubles as its accessibility description.
                        Image(
                            painter = painterResource(tab.icon),
                            contentDescription = tab.title,
                            modifier = Modifier
                                .size(22.dp)
                                .align(Alignment.Center),
                            colorFilter = ColorFilter.tint(
                                if (tab.active.value) Style.Color.darkTextColor else Style.Color.primary
                            )
                        )
                    }
                }
            }
        }
    }
}
