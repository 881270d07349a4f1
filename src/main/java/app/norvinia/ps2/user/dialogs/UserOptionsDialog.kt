/*
 * Draws the profile options dialog whenever UserOptionsDialogController.visible is true. Every
 * option first hides this dialog, then hands over to the username editor, the subscription redeem
 * dialog or the logout call. A full-screen box closes the dialog on taps outside the card, while
 * the card swallows its own taps so they never reach that box.
 */
package app.norvinia.ps2.user.dialogs

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserService

/** The own profile's "…" menu: change username, redeem a subscription code, log out. */
@Composable
fun UserOptionsDialog() {
    // Reading the state value here subscribes this composable to it. Flipping visible to true
    // recomposes and shows the dialog; while false, nothing else runs.
    if (!UserOptionsDialogController.visible.value) return
    // Read outside Dialog, so this is the hosting screen's context, which is then used for logout
    // and the toast.
    val context = LocalContext.current
    // With the platform default width turned off, the dialog window can be filled edge to edge,
    // and the card's width is set by its own modifiers.
    Dialog(
        onDismissRequest = { UserOptionsDialogController.hide() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // A null indication and its own interaction source mean a tap on the dimmed area closes
        // the dialog without a ripple.
        Box(
            Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) { UserOptionsDialogController.hide() },
            contentAlignment = Alignment.Center
        ) {
            // Padding comes before widthIn, so 48dp is removed first. On a 360dp-wide screen the
            // card is 312dp wide; on a 600dp one it is capped at 400dp. The empty clickable
            // consumes taps on the card so they do not reach the outer box and close the dialog.
            Column(
                Modifier
                    .padding(24.dp)
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.background2)
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.useropts_title), color = Style.Color.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Hides this dialog before opening the editor, so only one dialog is up. The
                // current username is passed in, and it is null when no user is loaded.
                UserOption(stringResource(R.string.useropts_change_username), Style.Color.textColor) {
                    UserOptionsDialogController.hide()
                    SetUsernameDialogController.showEdit(UserMutables.user.value?.username)
                }
                UserOption(stringResource(R.string.useropts_redeem_subscription), Style.Color.textColor) {
                    UserOptionsDialogController.hide()
                    RedeemSubscriptionDialogController.show()
                }
                // The toast runs in the logout callback, so it appears only once UserService calls
                // back, after this dialog is already gone.
                UserOption(stringResource(R.string.useropts_logout), Style.Color.red) {
                    UserOptionsDialogController.hide()
                    UserService.logout(context) {
                        Toast.makeText(context, context.getString(R.string.useropts_logged_out), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}

/**
 * Clip comes before background and clickable so both the fill and the ripple follow the rounded
 * corners. Padding comes after clickable so the whole padded row responds to taps.
 */
@Composable
private fun UserOption(label: String, color: Color, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Style.Color.background3)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
