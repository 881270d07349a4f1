/*
 * Zero-argument click callback that starts the stored game through playGame, passing the favorites
 * flag along.
 */
package app.norvinia.ps2.user.views

import android.app.Activity
import app.norvinia.ps2.user.mygames.MyGame

class PlayGameAction(
    private val activity: Activity,
    private val game: MyGame,
    private val favorites: Boolean,
) : () -> Unit {
    override fun invoke() {
        playGame(activity, game, favorites)
    }
}
