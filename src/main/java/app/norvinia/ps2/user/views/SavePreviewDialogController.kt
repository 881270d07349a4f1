/*
 * Global observable holder for the game and save to preview: a non-null pair means the dialog is
 * shown, and hide clears it.
 */
package app.norvinia.ps2.user.views

import androidx.compose.runtime.mutableStateOf
import app.norvinia.ps2.user.mygames.MyGame
import app.norvinia.ps2.user.mygames.MyGameSave

object SavePreviewDialogController {
    val preview = mutableStateOf<Pair<MyGame, MyGameSave>?>(null)
    fun show(game: MyGame, save: MyGameSave) { preview.value = game to save }
    fun hide() { preview.value = null }
}
