/*
 * Feeds the list's first-visible-item scroll offset into a HomeTabNativeScrollOffsetHandler for as
 * long as the coroutine calling run stays active. run does not return on its own, so the caller
 * decides when it stops by cancelling that coroutine.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController
import kotlinx.coroutines.flow.collectLatest

internal class HomeTabNativeScrollOffsetCollector(
    private val listState: LazyListState,
    private val isNative: Boolean,
    private val controller: HomeTabNativeController,
    private val gamesViewModel: GamesViewModel,
    private val currentOffset: MutableIntState
) {

    suspend fun run() {
        // snapshotFlow emits only when the offset value changes. collectLatest cancels a handler
        // call that is still running when a newer offset arrives. One handler is built here and
        // reused for every emission.
        snapshotFlow { listState.firstVisibleItemScrollOffset }
            .collectLatest(
                HomeTabNativeScrollOffsetHandler(
                    isNative,
                    controller,
                    gamesViewModel,
                    currentOffset
                )::invoke
            )
    }
}
