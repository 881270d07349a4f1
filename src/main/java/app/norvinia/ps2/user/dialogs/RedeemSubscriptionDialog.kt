/*
 * Shows a modal dialog where the user types a subscription code and redeems it, but only while the
 * visibility flag on RedeemSubscriptionDialogController is set. The outer composable owns the code
 * text, the submitting flag and the error message. It passes them to a stateless content
 * composable and handles the redeem callback. That callback sets submitting and calls
 * SubscriptionCodeManager.redeem. On success it hides the dialog, clears the code and toasts the
 * plan label; on failure it maps the error text to a localized message. While a request runs, the
 * content swaps the form for a loading animation and dismiss requests are ignored.
 */
package app.norvinia.ps2.user.dialogs

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.SubscriptionCodeManager
import app.norvinia.ps2.norvinia.views.LoadingAnimation

@Composable
fun RedeemSubscriptionDialog() {
    // Returning before the remember calls means the state below does not exist while hidden. Each
    // time the dialog reappears it starts with an empty field, no error and submitting false.
    if (!RedeemSubscriptionDialogController.visible.value) return

    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    // Drives two things at once: whether dismiss requests are honoured and whether the content
    // shows the form or the loading animation.
    var submitting by remember { mutableStateOf(false) }
    // Null means no message row is drawn. Every edit to the field resets it to null.
    var error by remember { mutableStateOf<String?>(null) }

    // While a redeem is in flight, back presses and outside taps do nothing, so the dialog stays
    // open until the result callback runs.
    Dialog(
        onDismissRequest = { if (!submitting) RedeemSubscriptionDialogController.hide() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val view = LocalView.current

        // Keyed on Unit, so this runs once each time the dialog content enters composition.
        LaunchedEffect(Unit) {
            // The dialog window is reached through the view's parent. If the parent is not a
            // DialogWindowProvider, the window is null and both settings are skipped.
            val window = (view.parent as? DialogWindowProvider)?.window
            window?.let {
                // Turning off decor fitting makes the content handle insets itself, which the
                // imePadding on the box below depends on.
                WindowCompat.setDecorFitsSystemWindows(it, false)
                it.setDimAmount(0.1f)
            }
        }

        // The full-size box is padded by the keyboard height and scrollable. The centered card
        // therefore moves up when the keyboard opens, and can still be scrolled if space runs
        // short.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center,
        ) {
            RedeemSubscriptionDialogContent(
                code = code,
                onCodeChange = { code = it.take(14); error = null },
                submitting = submitting,
                error = error,
                onRedeem = {
                    submitting = true
                    SubscriptionCodeManager.redeem(context, code) { result ->
                        submitting = false
                        when (result) {
                            is SubscriptionCodeManager.RedeemResult.Success -> {
                                // Hiding first makes the early return above drop the dialog, while
                                // the toast still uses the captured context.
                                RedeemSubscriptionDialogController.hide()
                                code = ""
                                Toast.makeText(
                                    context,
                                    context.getString(
                                        R.string.redeem_success,
                                        planLabel(result.planId),
                                    ),
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                            is SubscriptionCodeManager.RedeemResult.Failure -> {
                                // Matching is on the exact error text. Any other wording,
                                // including a change in case, falls through to the generic
                                // message.
                                error = when (result.error) {
                                    "invalid code"      -> context.getString(R.string.redeem_error_invalid)
                                    "code already used" -> context.getString(R.string.redeem_error_used)
                                    else                -> context.getString(R.string.redeem_error_generic)
                                }
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Only two ids are recognised; every other value, including an empty string, is labelled PLUS. For
 * example, "sub_basic" gives "PLUS".
 */
fun planLabel(planId: String): String = when (planId) {
    "sub_premium" -> "PREMIUM"
    "sub_pro"     -> "PRO"
    else          -> "PLUS"
}

@Composable
private fun RedeemSubscriptionDialogContent(
    code: String,
    onCodeChange: (String) -> Unit,
    submitting: Boolean,
    error: String?,
    onRedeem: () -> Unit,
) {
    val radius = 12.dp
    // The button is enabled only when the trimmed code has at least 8 characters. For example, "
    // ABCD-EF " trims to "ABCD-EF", which is 7 characters, so the button stays disabled.
    val canSubmit = code.trim().length >= 8

    Box(
        modifier = Modifier
            .padding(22.dp)
            .shadow(
                elevation = 24.dp,
                shape = RoundedCornerShape(radius),
                ambientColor = Style.Color.primary,
                spotColor = Style.Color.primary,
            )
            .clip(RoundedCornerShape(radius))
            .background(Style.Color.background4)
            .padding(16.dp),
    ) {
        // During submission the form is replaced by a fixed 120dp-high box holding a 52dp loading
        // animation, so the field and button cannot be used.
        if (submitting) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(modifier = Modifier.size(52.dp)) {
                    LoadingAnimation()
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.redeem_dialog_title),
                    color = Style.Color.textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.size(4.dp))
                Text(
                    text = stringResource(R.string.redeem_dialog_subtitle),
                    color = Style.Color.textColor3,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // Reuses the 12dp corner radius as the vertical gap before the field.
                Spacer(modifier = Modifier.size(radius))

                OutlinedTextField(
                    value = code,
                    onValueChange = onCodeChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(radius))
                        .background(Style.Color.background2),
                    textStyle = TextStyle(color = Style.Color.textColor),
                    placeholder = {
                        Text(
                            text = "XXXX-XXXX-XXXX",
                            color = Style.Color.textColor3,
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(radius),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = Style.Color.primary,
                        focusedBorderColor = Style.Color.primary,
                        unfocusedBorderColor = Style.Color.textColor3,
                    ),
                )

                // The message row and its spacer appear only when an error is set, so the card
                // grows by one line after a failed redeem.
                if (error != null) {
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = error,
                        color = Style.Color.red2,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(modifier = Modifier.size(16.dp))

                // A clickable Box acts as the button. With canSubmit false, taps are ignored and
                // both the background and the text switch to muted colours.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (canSubmit) Style.Color.primary else Style.Color.background3)
                        .clickable(enabled = canSubmit, onClick = onRedeem),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.redeem_dialog_button),
                        color = if (canSubmit) Style.Color.darkTextColor else Style.Color.textColor3,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
