/*
 * Shows the prize notification held in PrizeReminder.pending as a full-screen dialog, with a
 * localized title and body, the prize code with a copy action, and an activate button. Three
 * pieces of local state track the prize: whether activation is running, the error text to show,
 * and whether the code is spent. They are keyed to the notification id. Activation goes through
 * PrizeReminder.activate, and its callback turns the result into a toast or an error line.
 * AlreadyUsed and Invalid set done, which swaps the activate button for a close button and makes
 * closing clear the prize. While activation runs, close does nothing. PrizeButton draws the shared
 * full-width button and replaces its label with a spinner while loading.
 */
package app.norvinia.ps2.user.dialogs

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.user.PrizeReminder
import app.norvinia.ps2.user.UserNotification
import app.norvinia.ps2.user.copyToClipboard
import app.norvinia.ps2.user.resolveLoc

/**
 * A styled prize dialog for the pending prize notification: shows the prize code and
 * translated copy, offers Copy + one-tap Activate.
 *
 * Closing snoozes the prize for the reminder schedule; once the code turns out to be
 * unusable, closing clears it instead.
 */
@Composable
fun PrizeWonDialog() {
    // With nothing pending, nothing is drawn. The return happens before any remember call, so no
    // state is created for an absent prize.
    val notification = PrizeReminder.pending.value ?: return
    val context = LocalContext.current
    // A null content becomes an empty string, so the code text and the clipboard copy never get
    // null. Surrounding whitespace is trimmed, so " AB12 " is shown and copied as "AB12".
    val code = notification.content?.trim().orEmpty()

    // Keying on notification.id resets these flags when a different prize becomes pending. Without
    // the key, an earlier prize's error text or done state would carry over.
    var activating by remember(notification.id) { mutableStateOf(false) }
    var errorMsg by remember(notification.id) { mutableStateOf<String?>(null) }
    var done by remember(notification.id) { mutableStateOf(false) }

    // Closing snoozes the prize (so it reminds again); an unusable code is cleared instead.
    val close = {
        if (!activating) {
            // Only AlreadyUsed and Invalid set done. After Failed, or with no attempt at all,
            // closing snoozes the prize so it can come back and be retried.
            if (done) PrizeReminder.clear() else PrizeReminder.snooze(context, notification)
        }
    }

    // resolveLoc may return null. The title then falls back to the generic winner string, while
    // the body falls back to empty and is not shown.
    val title = resolveLoc(context, notification.titleLocKey, notification.titleLocArgs)
        ?: stringResource(R.string.notify_winner_season_title)
    var body = resolveLoc(context, notification.bodyLocKey, notification.bodyLocArgs).orEmpty()
    if (body.isNotEmpty()) {
        // Only the first character is changed. For example, "you won a plan" becomes "You won a
        // plan", and the rest of the text is left as resolved.
        body = body.replaceFirstChar { it.titlecase() }
    }

    // Turning off the platform width lets the content fill the window. The outer Box can then act
    // as a tap-to-close backdrop, and the card sets its own maximum width.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // This backdrop has no ripple indication, and any tap outside the card goes through close.
        // That means a tap here is ignored while activation runs.
        Box(
            modifier = Modifier.fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { close() }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The modifier order matters here. The first padding is an outer margin. The shadow
            // comes before the clip, so the yellow glow is not cut off. The empty clickable takes
            // taps on the card, so they never reach the backdrop and close the dialog. The scroll
            // comes after the background, so long text scrolls inside the card. The last padding
            // is inner spacing that scrolls with the content.
            Column(
                modifier = Modifier.padding(24.dp)
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .shadow(
                        elevation = 24.dp,
                        shape = RoundedCornerShape(20.dp),
                        ambientColor = Style.Color.yellow,
                        spotColor = Style.Color.yellow
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.background2)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Crown badge
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape)
                        .background(Style.Color.yellow.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The crown is decorative, so it has no content description.
                    Icon(
                        painter = painterResource(R.drawable.ic_crown),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = Style.Color.yellow
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(title, color = Style.Color.textColor, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                if (body.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(body, color = Style.Color.textColor2, fontSize = 14.sp,
                        textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(16.dp))

                // Prize code with copy
                Text(stringResource(R.string.prize_code_label), modifier = Modifier.fillMaxWidth(),
                    color = Style.Color.textColor3, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Style.Color.background4)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A weight of 1f gives the code all the width left over. This keeps the copy
                    // action at the end of the row even when the code is long.
                    Text(code, modifier = Modifier.weight(1f), color = Style.Color.yellow,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Spacer(Modifier.width(8.dp))
                    // Copies the same trimmed code that is shown, and it works whether or not
                    // activation is running.
                    Text(stringResource(R.string.prize_copy),
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { copyToClipboard(context, code) }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = Style.Color.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.prize_won_hint), color = Style.Color.textColor3,
                    fontSize = 12.sp, textAlign = TextAlign.Center)

                // The error line appears only after an activation result other than Success. It is
                // cleared each time activate is tapped again.
                errorMsg?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Style.Color.red2, fontSize = 12.5.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(18.dp))

                // Once the code is known to be unusable, only a close button is offered, and
                // pressing it clears the prize through close.
                if (done) {
                    PrizeButton(stringResource(R.string.profile_close), primary = false, loading = false) { close() }
                } else {
                    PrizeButton(stringResource(R.string.prize_won_activate), primary = true, loading = activating) {
                        // Setting activating before the call makes the button show a spinner and
                        // ignore taps. It also blocks every close path until the callback resets
                        // it.
                        activating = true
                        errorMsg = null
                        // The callback resets activating before it branches, so every result turns
                        // the button and close back on.
                        PrizeReminder.activate(context, notification) { result ->
                            activating = false
                            when (result) {
                                is PrizeReminder.ActivateResult.Success -> {
                                    // Success only shows a long toast naming the plan through
                                    // planLabel. It leaves done and errorMsg as they are.
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.redeem_success, planLabel(result.planId)),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                PrizeReminder.ActivateResult.AlreadyUsed -> {
                                    errorMsg = context.getString(R.string.redeem_error_used); done = true
                                }
                                PrizeReminder.ActivateResult.Invalid -> {
                                    errorMsg = context.getString(R.string.redeem_error_invalid); done = true
                                }
                                PrizeReminder.ActivateResult.Failed -> {
                                    // A generic failure leaves done false. The activate button
                                    // stays for another try, and closing still snoozes.
                                    errorMsg = context.getString(R.string.redeem_error_generic)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Disabled while activating. This repeats the guard inside close, so the link
                    // also stops responding to taps.
                    Text(stringResource(R.string.prize_won_later),
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .clickable(enabled = !activating) { close() }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Style.Color.textColor3, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Shared full-width button. The primary flag picks the background and label colours, and loading
 * replaces the label with a spinner.
 */
@Composable
private fun PrizeButton(text: String, primary: Boolean, loading: Boolean, onClick: () -> Unit) {
    // Turning off the click while loading stops a second tap from starting another activation
    // before the first result arrives.
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
            .background(if (primary) Style.Color.primary else Style.Color.background3)
            .clickable(enabled = !loading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            // The spinner uses darkTextColor, the same as the primary label. In this file only the
            // activate button is passed a loading value that can be true.
            CircularProgressIndicator(modifier = Modifier.size(22.dp),
                color = Style.Color.darkTextColor, strokeWidth = 2.5.dp)
        } else {
            Text(text, color = if (primary) Style.Color.darkTextColor else Style.Color.textColor,
                fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
    }
}
