package app.norvinia.ps2.user.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import kotlinx.coroutines.launch

/** Profile Tabs (Ranking + Reviews) */
@Composable
fun ProfileTabsCard(
    profileGoogleId: String? = null,
    isSelf: Boolean = true
) {
    val titles = if (isSelf) listOf(stringResource(R.string.profile_tab_ranking), stringResource(R.string.profile_tab_reviews)) else listOf(stringResource(R.string.profile_tab_ranking))
    // Icons pair with titles by index, so both lists must keep the same length and order.
    val icons = if (isSelf) listOf(R.drawable.ic_ranking, R.drawable.ic_half_star) else listOf(R.drawable.ic_ranking)
    // Page count follows titles.size, so a non-self profile gets a single page and the reviews
    // branch below is reached only when isSelf is true.
    val pagerState = rememberPagerState(pageCount = { titles.size })
    val coroutineScope = rememberCoroutineScope()

    // Clip comes before background so the fill is drawn inside the rounded corners.
    val mod = Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp)).background(Style.Color.background2)
    Column(modifier = mod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TabsHeader(
            titles = titles,
            icons = icons,
            selectedIndex = pagerState.currentPage,
            onSelect = { coroutineScope.launch { pagerState.animateToPage(it) } }
        )
        // Weight lets the pager take the height left below the tab header.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth().weight(1f)
        ) { page ->
            if (page == 0) {
                RankingTab()
            } else {
                ReviewsTab(profileGoogleId)
            }
        }
    }
}
