/*
 * Shows a loading card for a game while the given DialogManager's visibility is true; the game
 * name is kept in a shared state that setGameName writes.
 */
package app.norvinia.ps2.norvinia.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.DialogManager
import app.norvinia.ps2.norvinia.views.LoadingAnimation

/** "Loading game" shown while a game opened from a notification is fetched. */
object OpenGameDialog {
    private val gameName = mutableStateOf("")

    fun setGameName(name: String) {
        gameName.value = name
    }

    @Composable
    fun ShowDialog(dialogManager: DialogManager) {
        if (!dialogManager.visibility.value) return
        DialogCard(
            stringResource(R.string.loading_game),
            gameName.value.ifEmpty { null },
            onBackdrop = { if (dialogManager.backPress) dialogManager.setVisibility(false) }
        ) {
            Spacer(Modifier.size(8.dp))
            Box(Modifier.size(42.dp)) { LoadingAnimation() }
        }
    }
}
