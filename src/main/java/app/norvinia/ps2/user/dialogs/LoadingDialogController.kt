package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf

/**
 * One shared flag: calls don't nest, so any single hide() closes the dialog.
 * Screens that hold their own controller (`LoadingDialogController()`, also reached as
 * `norvinia.dialogs.LoadingDialogController`) read and set the same flag through it.
 */
class LoadingDialogController {

    @set:JvmName("changeShowDialog")
    var showDialog: Boolean
        get() = Companion.showDialog.value
        set(value) {
            Companion.showDialog.value = value
        }

    fun setShowDialog(show: Boolean) {
        showDialog = show
    }

    companion object {
        val showDialog = mutableStateOf(false)

        fun show() {
            showDialog.value = true
        }

        fun hide() {
            showDialog.value = false
        }
    }
}
