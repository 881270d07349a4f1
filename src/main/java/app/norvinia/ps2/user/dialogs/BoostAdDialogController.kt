package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf

// Visibility of the boost ad dialog.
object BoostAdDialogController {

    /**
     * Compose state, so composables reading it recompose when show or hide flips it.
     */
    val visible = mutableStateOf(false)

    fun show() { visible.value = true }
    fun hide() { visible.value = false }
}
