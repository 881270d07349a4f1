package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf

/**
 * One shared flag: calls don't nest, so any single hide() closes the dialog.
 */
object LoadingDialogController {
    val showDialog = mutableStateOf(false)

    fun show() {
        showDialog.value = true
    }

    fun hide() {
        showDialog.value = false
    }
}
