/*
 * Wraps the view model's recommended-games data and a heading in a callable object whose
 * composable invocation passes both to ShowGamesComposable.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.runtime.Composable

import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.norvinia.views.ShowGamesComposable

class HomeRecommendedGamesContent(
    private val gamesViewModel: GamesViewModel,
    private val recommendedTitle: String
) {
    @Composable
    operator fun invoke() {
        ShowGamesComposable(gamesViewModel.recommendedGames, recommendedTitle)
    }
}
