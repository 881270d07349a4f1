package app.norvinia.ps2.norvinia.models

import android.app.Activity

enum class GameAction { OPEN, FAVORITE, UNFAVORITE, DELETE }

/** Hands the game actions of the screens to the one listener the main activity sets. */
object GameActionListener {
    private var listener: ((game: GameManager, activity: Activity, action: GameAction) -> Unit)? = null

    fun setListener(l: (game: GameManager, activity: Activity, action: GameAction) -> Unit) {
        listener = l
    }

    fun onGameAction(game: GameManager, activity: Activity, action: GameAction) {
        listener?.invoke(game, activity, action)
    }
}
