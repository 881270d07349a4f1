/*
 * Keeps the username dialog's visibility, edit mode and edit seed text in companion state shared
 * by all instances. showEdit stores the seed before opening in edit mode, hide clears both flags,
 * and maybeShowFor opens the plain prompt at most once per remembered googleId until reset().
 */
package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.user.SessionManager

class SetUsernameDialogController: ViewModel() {

    companion object {
        val visible = mutableStateOf(false)
        val editing = mutableStateOf(false)
        val editInitial get() = _editInitial
        private var _editInitial = ""
        private var promptedFor: String? = null // googleId already prompted
        fun show() { visible.value = true }
        fun showEdit(current: String?) {
            _editInitial = current ?: ""
            editing.value = true
            visible.value = true
        }
        fun hide() {
            visible.value = false
            editing.value = false
        }

        // Shows the prompt once per account for a signed-in, non-anonymous user without a username.
        fun maybeShowFor(user: User?) {
            if (user == null || user.isAnonym) return
            if (!SessionManager.hasSession()) return
            if (!user.username.isNullOrBlank()) return
            // Only the last googleId is kept: after A is prompted, a second call for A stops here,
            // a call for B prompts and replaces A, and A would then prompt again.
            if (promptedFor == user.googleId) return
            promptedFor = user.googleId
            visible.value = true
        }
        fun reset() { promptedFor = null }
    }
}
