package app.norvinia.ps2.norvinia.tabs

import android.content.Context
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController

/**
 * Runs for each new set of visible items: once the list's last item shows, the next page of
 * "recently added" is asked, and the scroll offset of that moment is kept as the point past which
 * the scroll-down pill hides.
 */
internal class HomeTabNativeLatestAction(
    private val isNative: Boolean,
    private val controller: HomeTabNativeController,
    private val context: Context,
    private val gamesViewModel: GamesViewModel,
    private val listState: LazyListState,
    private val currentOffset: MutableIntState
) : suspend (List<LazyListItemInfo>) -> Unit {

    override suspend fun invoke(visibleItems: List<LazyListItemInfo>) {
        val last = visibleItems.lastOrNull()?.index ?: return
        if (last < listState.layoutInfo.totalItemsCount - 1) return
        if (isNative) {
            controller.downVisiblePosition = currentOffset.intValue
            controller.gameListController.downVisible.value = true
            return
        }
        if (gamesViewModel.state.loading.value || gamesViewModel.state.loadingMore.value) return
        gamesViewModel.downVisiblePosition = currentOffset.intValue
        gamesViewModel.loadGames()
    }
}
