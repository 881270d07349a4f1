/*
 * Suspends while animating the pager to the requested page index.
 */
package app.norvinia.ps2.norvinia

import androidx.compose.foundation.pager.PagerState

//Scroll to page
private suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
