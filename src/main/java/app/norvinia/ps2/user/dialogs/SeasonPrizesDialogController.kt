package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf

object SeasonPrizesDialogController {

    val visible = mutableStateOf(false)

    // Whether the history view is shown; reset when the dialog is hidden.
    val showingHistory = mutableStateOf(false)

    fun show() { visible.value = true }
    /**
     * Clearing history here makes the next show() open on the main view.
     */
    fun hide() { visible.value = false; showingHistory.value = false }
}
