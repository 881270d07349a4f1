/*
 * Renders the game at a list index as a MyGameCard, passing its podium rank and remembered play,
 * save-preview and, for favorites, remove actions.
 */
package app.norvinia.ps2.user.views

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.norvinia.ps2.user.mygames.MyGame

class GameItemContent(
    private val items: List<MyGame>,
    private val maxPlayed: Long,
    private val podium: List<Int>,
    private val activity: Activity,
    private val favorites: Boolean,
    private val context: Context,
    private val gamesState: MutableState<List<MyGame>?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val game = items[index]
        // indexOf yields -1 when the id is not on the podium; podium [7, 3] gives id 3 rank 1.
        val rank = podium.indexOf(game.id)
        // Keyed remember keeps one action instance across recompositions until its inputs change.
        val playAction = remember(activity, game, favorites) {
            PlayGameAction(activity, game, favorites)
        }
        val showSaveAction = remember(game) { ShowSaveAction(game) }
        // Only favorites mode offers removal; otherwise the card gets null.
        val removeAction = if (favorites) {
            remember(game, context) { RemoveFavoriteAction(game, context, gamesState) }
        } else null

        MyGameCard(
            game = game,
            maxPlayedSeconds = maxPlayed,
            rank = rank,
            onPlay = playAction,
            onShowSave = showSaveAction,
            onRemoveFavorite = removeAction,
        )
    }
}
