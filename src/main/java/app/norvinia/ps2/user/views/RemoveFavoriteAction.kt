package app.norvinia.ps2.user.views

import android.content.Context
import androidx.compose.runtime.MutableState
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.user.mygames.MyGame

/**
 * Unknown ids skip the manager call but still leave the list; a null list stays null.
 */
class RemoveFavoriteAction(
    private val game: MyGame,
    private val context: Context,
    private val gamesState: MutableState<List<MyGame>?>,
) : () -> Unit {
    override fun invoke() {
        // Toggle the favorite flag on the known game, if any
        GameInstallManager.getGameById(game.id)?.let {
            GameInstallManager.favoriteGame(context, it)
        }
        
        // Also update local UI state
        gamesState.value = gamesState.value?.filterNot { it.id == game.id }
    }
}
