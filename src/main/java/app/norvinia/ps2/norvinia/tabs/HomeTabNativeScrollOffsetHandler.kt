/*
 * Records each new scroll offset in the shared currentOffset state and clears a visibility flag
 * once the offset passes a threshold. isNative decides whether the flag and threshold come from
 * the controller's gameListController or from the GamesViewModel.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.runtime.MutableIntState
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController

internal class HomeTabNativeScrollOffsetHandler(
    private val isNative: Boolean,
    private val controller: HomeTabNativeController,
    private val gamesViewModel: GamesViewModel,
    private val currentOffset: MutableIntState
) {

    suspend operator fun invoke(offset: Int) {
        // This is set before the checks, so currentOffset tracks every offset even when no flag
        // changes.
        currentOffset.intValue = offset

        if (isNative) {
            // The check is strictly greater than the threshold. With a threshold of 200, an offset
            // of 200 keeps the flag and 201 clears it. The flag is written only while it is true
            // and is never set back to true here.
            if (offset > controller.downVisiblePosition &&
                controller.gameListController.downVisible.value
            ) {
                controller.gameListController.downVisible.value = false
            }
        } else {
            // The same rule applies to the view model's threshold and moreIconVisible flag.
            if (offset > gamesViewModel.downVisiblePosition &&
                gamesViewModel.moreIconVisible.value
            ) {
                gamesViewModel.moreIconVisible.value = false
            }
        }
    }
}
