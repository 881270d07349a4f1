/*
 * Save-selection callback that opens the save preview dialog for the stored game and the chosen
 * save.
 */
package app.norvinia.ps2.user.views

import app.norvinia.ps2.user.mygames.MyGame
import app.norvinia.ps2.user.mygames.MyGameSave

class ShowSaveAction(
    private val game: MyGame,
) : (MyGameSave) -> Unit {
    override fun invoke(save: MyGameSave) {
        SavePreviewDialogController.show(game, save)
    }
}
