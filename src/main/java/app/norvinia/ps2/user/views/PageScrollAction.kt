/*
 * Suspend lambda object that animates a pager to a fixed page index; the passed scope is ignored.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class PageScrollAction(
    private val pagerState: PagerState,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}
