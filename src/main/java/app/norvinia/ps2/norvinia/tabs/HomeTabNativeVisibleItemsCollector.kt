/*
 * Watches which list items are laid out and passes each distinct, non-empty set to a
 * HomeTabNativeLatestAction. That action is built with the context, list state and shared offset.
 * run first waits one second, then collects until its coroutine is cancelled.
 */
package app.norvinia.ps2.norvinia.tabs

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

internal class HomeTabNativeVisibleItemsCollector(
    private val listState: LazyListState,
    private val isNative: Boolean,
    private val controller: HomeTabNativeController,
    private val context: Context,
    private val gamesViewModel: GamesViewModel,
    private val currentOffset: MutableIntState
) {

    suspend fun run() {
        // Nothing is observed during this first second, so collection starts from whatever layout
        // exists afterwards.
        delay(1000)

        snapshotFlow { listState.layoutInfo.visibleItemsInfo }
            // Skip emissions while the list has nothing laid out yet
            .filter { visibleItems -> visibleItems.isNotEmpty() && listState.layoutInfo.totalItemsCount > 0 }
            .distinctUntilChanged()
            .collectLatest(
                HomeTabNativeLatestAction(
                    isNative,
                    controller,
                    context,
                    gamesViewModel,
                    listState,
                    currentOffset
                )
            )
    }
}
