/*
 * Wraps the view model's popular-games data and a heading in a callable object whose composable
 * invocation passes both to ShowGamesComposable.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.runtime.Composable

import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.views.ShowGamesComposable

class HomePopularGamesContent(
    private val gamesViewModel: GamesViewModel,
    private val popularTitle: String
) {
    @Composable
    operator fun invoke() {
        ShowGamesComposable(gamesViewModel.popularGames, popularTitle)
    }
}
