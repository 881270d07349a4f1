/*
 * Suspend loader that chooses the game source by mode: in favorites mode it loads favorites from
 * the given managers and recent ids, otherwise installed games with recent ids.
 */
package app.norvinia.ps2.user.views

import android.content.Context
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.user.mygames.MyGame
import app.norvinia.ps2.user.mygames.MyGamesRepository
import kotlinx.coroutines.CoroutineScope

class LoadGames(
    private val favorites: Boolean,
    private val context: Context,
    private val favoriteGames: List<GameManager>,
    private val recentIds: List<Int>,
) : suspend (CoroutineScope) -> List<MyGame> {
    override suspend fun invoke(p1: CoroutineScope): List<MyGame> {
        return if (favorites) {
            MyGamesRepository.loadFavorites(context, favoriteGames, recentIds)
        } else {
            MyGamesRepository.loadInstalled(context, recentIds)
        }
    }
}
