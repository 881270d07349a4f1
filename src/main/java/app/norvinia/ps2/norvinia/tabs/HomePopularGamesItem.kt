/*
 * Composes the popular-games section as a lazy list item, but only while the supplied flag is
 * true, creating a fresh content wrapper each time.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder

import app.norvinia.ps2.norvinia.models.GamesViewModel

class HomePopularGamesItem(
    private val hasPopularGames: androidx.compose.runtime.State<Boolean>,
    private val stateHolder: SaveableStateHolder,
    private val gamesViewModel: GamesViewModel,
    private val popularTitle: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the State value here makes the item recompose when the flag flips.
        if (hasPopularGames.value) {
            // The fixed key keeps this section's saved UI state separate from other keyed sections
            // in the same holder.
            stateHolder.SaveableStateProvider("popularGames") {
                HomePopularGamesContent(
                    gamesViewModel = gamesViewModel,
                    popularTitle = popularTitle
                ).invoke()
            }
        }
    }
}
