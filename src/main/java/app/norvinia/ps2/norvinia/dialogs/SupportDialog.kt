/*
 * Shows a modal contact dialog over a dimmed full-screen backdrop whenever the dialog manager's
 * visibility flag is true. It works out one support e-mail address, preferring a non-empty remote
 * setting over the bundled string resource, and gives that same value to both the open-email
 * action and the copy action. Each action button hides the dialog through the same manager. The
 * report button also starts the in-app web view activity with a fixed page address. CustomButton
 * supplies the shared rounded button layout used for all three actions.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.DialogManager
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.WebviewActivity

@Composable
fun SupportDialog(dialogManager: DialogManager) {
    val context = LocalContext.current

    // Returning early emits no UI at all, so the backdrop and card are only in the layout while
    // the flag is true.
    if (!dialogManager.visibility.value) return


    Box(
        Modifier
            .fillMaxSize()
            .background(Style.Color.backgroundDialog)
            .clickable {
                // Tapping the backdrop closes the dialog only when back-press dismissal is allowed
                if (dialogManager.backPress)
                    dialogManager.setVisibility(false)
            }
    ) {
        Box(
            Modifier
                .fillMaxWidth(0.8f)
                .clip(RoundedCornerShape(8.dp))
                .background(Style.Color.background3)
                .pointerInput(Unit) { detectTapGestures { } }
                .align(Alignment.Center)
                .padding(8.dp)
        ) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.contact_uppercase),
                    style = TextStyle(
                        color = Style.Color.textColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                Spacer(Modifier.size(6.dp))
                Text("e-mail:", color = Style.Color.textColor, fontSize = 15.sp)
                // Starts from the bundled address. A remote address replaces it only when
                // remoteSettings exists and its email is not empty, so missing or blank remote
                // data keeps the resource value.
                var email = stringResource(R.string.suport_email)
                if (AppSettings.remoteSettings != null) {
                    if (AppSettings.remoteSettings!!.email != "")
                        email = AppSettings.remoteSettings!!.email
                }
                Text(
                    text = email,
                    color = Style.Color.primary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.size(6.dp))
                CustomButton(stringResource(R.string.open_email_with_app)) {
                    // Uses the same resolved address shown above, so the displayed text and the
                    // address used always match.
                    Utils.sendEmail(context, "", email)

                    dialogManager.setVisibility(false)
                }

                Spacer(Modifier.size(6.dp))
                CustomButton(stringResource(R.string.copy_email)) {
                    // The dialog closes right after copying, so the user gets no in-dialog
                    // confirmation of the copy.
                    Utils.copyTextToClipboard(context, email)

                    dialogManager.setVisibility(false)
                }

                Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.or), color = Style.Color.textColor, fontSize = 15.sp)


                Spacer(Modifier.size(6.dp))
                CustomButton(stringResource(R.string.report_problem)) {
                    // The dialog is hidden before the activity starts, so it is already closed
                    // when the user comes back.
                    dialogManager.setVisibility(false)

                    // The page address is passed under the extra key "url", and the receiving
                    // activity must read that same key.
                    val intent = Intent(context, WebviewActivity::class.java)
                    intent.putExtra(
                        "url",
                        "https://app.example/support/"
                    )
                    context.startActivity(intent)
                }
            }
        }
    }
}

/**
 * Draws a full-width, 32dp-high rounded button in the primary color. The padding comes before
 * clip, background and clickable, so the 4dp end inset is neither colored nor tappable.
 */
@Composable
private fun CustomButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(end = 4.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Style.Color.primary)
            .clickable {
                onClick()
            }
    ) {
        // The inner box fills the button and centers its content, so the label sits in the middle
        // both horizontally and vertically.
        Box(
            Modifier
                .fillMaxSize()
                .align(Alignment.Center),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                style = TextStyle(
                    color = Style.Color.darkTextColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
