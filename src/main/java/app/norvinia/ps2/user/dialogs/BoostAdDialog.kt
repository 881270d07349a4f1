/*
 * Shows a modal, gated by BoostAdDialogController.visible, that turns a completed rewarded ad into
 * a boost activation. Control runs from the launched effect that readies or loads an ad, through
 * the button that shows it with AdsController, to UserService.activateAdBoost. That call's
 * callback clears the activating flag, hides the dialog and reports the outcome in a toast. The
 * local activating state blocks every way of dismissing the dialog and swaps the buttons for a
 * spinner while the boost request is pending.
 */
package app.norvinia.ps2.user.dialogs

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AdsController
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.UserService

/**
 * Modal that asks the user to watch a rewarded video ad in exchange for a
 * boost. It loads the ad as soon as the dialog opens; the "Watch ad" button
 * stays disabled until the ad is ready. When the ad is completed it activates
 * the boost through [UserService] and shows a toast with the result.
 */
@Composable
fun BoostAdDialog() {
    // Returning before any remember means this composable leaves composition when hidden, so
    // activating starts false again and the launched effect runs anew on every reopening.
    if (!BoostAdDialogController.visible.value) return

    val context = LocalContext.current
    // Read the controller's rewarded-ad flag so loading flips to interactive
    // the moment the ad finishes preloading.
    val adReady = AdsController.rewardedReady
    // True from the moment a watched ad completes until the boost callback arrives; backdrop taps
    // and dismiss requests check it and do nothing while it is set.
    val activating = remember { mutableStateOf(false) }

    // Mark the ad ready if one is already loaded, otherwise start loading one.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once per showing rather than on each recomposition, so an ad
        // load is not restarted as state changes.
        if (AdsController.rewardedAd != null) {
            AdsController.rewardedReady.value = true
        } else {
            AdsController.loadAwardedAd(context)
        }
    }

    // Resets activating before hiding, and success wins regardless of error. Only the exact error
    // "subscriber" selects the already-subscriber text; any other failure, including a null error,
    // falls to the generic failure message, e.g. (false, null) gives boost_activation_failed.
    fun onActivationFinished(success: Boolean, error: String?) {
        activating.value = false
        BoostAdDialogController.hide()
        val message = if (success) {
            context.getString(R.string.boost_activated_success)
        } else if (error == "subscriber") {
            context.getString(R.string.boost_already_subscriber)
        } else {
            context.getString(R.string.boost_activation_failed)
        }
        // Uses the context captured from composition, so the toast still appears after the dialog
        // has been hidden.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // Turning off the platform width lets the dialog span the window, so the Box below can act as
    // a tappable backdrop with its own 24dp margin.
    Dialog(
        onDismissRequest = { if (!activating.value) BoostAdDialogController.hide() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Any tap outside the card lands here and closes the dialog unless activation is pending;
        // indication is null so no ripple is drawn over the backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = { if (!activating.value) BoostAdDialogController.hide() },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Shadow is applied before clip so it is drawn outside the rounded corners, and the
            // no-op clickable consumes taps on the card so they never reach the backdrop's hide
            // handler.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 24.dp,
                        shape = RoundedCornerShape(20.dp),
                        ambientColor = Style.Color.primary,
                        spotColor = Style.Color.primary,
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.background2)
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = {},
                    )
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.boost_badge_1_2x),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Style.Color.yellow,
                    textAlign = TextAlign.Center,
                )

                Box(Modifier.height(8.dp))

                Text(
                    text = stringResource(R.string.boost_ad_description),
                    fontSize = 14.sp,
                    color = Style.Color.textColor2,
                    textAlign = TextAlign.Center,
                )

                Box(Modifier.height(18.dp))

                // The spinner replaces both the watch button and "Not now", so neither can be
                // pressed during activation.
                if (activating.value) {
                    Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.TopStart) {
                        LoadingAnimation()
                    }
                } else {
                    // Background, enabled state and label all follow adReady, so taps are ignored
                    // until an ad is loaded.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (adReady.value) Style.Color.yellow else Style.Color.background3
                            )
                            .clickable(enabled = adReady.value) {
                                // A context that is not an Activity makes the tap do nothing, with
                                // no message shown.
                                val activity = context as? Activity ?: return@clickable
                                // An incomplete view only shows a long toast and leaves the dialog
                                // open for another try; activation is reached only when completed
                                // is true.
                                AdsController.showAwardedAd(activity, false) { completed ->
                                    if (!completed) {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.boost_ad_not_completed),
                                            Toast.LENGTH_LONG,
                                        ).show()
                                        return@showAwardedAd
                                    }
                                    // Set before the service call so the spinner appears and
                                    // dismissal stays blocked until onActivationFinished runs.
                                    activating.value = true
                                    UserService.activateAdBoost { success, error ->
                                        onActivationFinished(success, error)
                                    }
                                }
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(
                                if (adReady.value) R.string.boost_watch_ad else R.string.boost_loading_ad
                            ),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (adReady.value) Style.Color.darkTextColor else Style.Color.textColor3,
                        )
                    }

                    Box(Modifier.height(10.dp))

                    // Hides without checking activating, which is safe to skip here because this
                    // text exists only in the non-activating branch.
                    Text(
                        text = stringResource(R.string.boost_not_now),
                        fontSize = 14.sp,
                        color = Style.Color.textColor3,
                        modifier = Modifier.clickable { BoostAdDialogController.hide() },
                    )
                }
            }
        }
    }
}
