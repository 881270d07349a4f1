package app.norvinia.ps2.user.dialogs

import androidx.compose.runtime.mutableStateOf
import app.norvinia.ps2.user.UserMutables

// Shows a player's profile by google id; only when logged in.
object ViewProfileDialogController {

    val visible = mutableStateOf(false)
    val googleId = mutableStateOf<String?>(null)

    fun show(googleId: String) {
        // Blank ids and logged-out users are ignored, leaving both states unchanged.
        if (googleId.isBlank() || !UserMutables.isLogged.value) return
        this.googleId.value = googleId
        visible.value = true
    }

    /**
     * googleId is kept after hiding; the next show() overwrites it.
     */
    fun hide() { visible.value = false }
}
