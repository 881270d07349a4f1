/*
 * Draws a full-screen spinner that the user cannot close while the shared LoadingDialogController
 * flag is true, and draws nothing otherwise.
 */
package app.norvinia.ps2.user.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun LoadingDialog() {
    // Reading the state here makes the dialog appear or vanish when show() or hide() flips the
    // flag.
    if (!LoadingDialogController.showDialog.value) return

    // The empty dismiss handler and both dismiss options turned off mean back presses and outside
    // taps do nothing, so only clearing the flag closes it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x99000000)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.Yellow)
        }
    }
}
