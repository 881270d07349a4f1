/*
 * Shows a modal that offers two ways past the wait before the next game save: watching a rewarded
 * ad, or opening SubscriptionActivity. A successful ad sets a flag on NewDownloadSystem and runs
 * the controller's onAllowDownload callback. Visibility follows controller.visible. The close
 * button, back press, outside tap, successful ad and subscribe tap all end by calling
 * controller.hide(). Ad readiness is read from AdsController each time the function composes, and
 * it sets both the ad button's colours and which branch its click takes. The remaining wait text
 * comes from NewDownloadSystem.leftTimeText.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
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
import app.norvinia.ps2.norvinia.AdsController
import app.norvinia.ps2.norvinia.NewDownloadSystem
import app.norvinia.ps2.norvinia.Style.Color
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity

@Composable
fun NoTimeToDownloadDialog(controller: NoTimeToDownloadController) {
    // The context is captured here and reused inside the click lambdas, both for Toasts and, in
    // the ad path, as an Activity.
    val context = LocalContext.current
    // This remaining rewarded-impression count is read on every composition, whether or not the
    // dialog is visible.
    val rewardedAdTimesLeft = AdsController.getRemainderAdRewardedImpression(context)
    // Readiness is a snapshot taken during composition. The lambda below captures this val, so a
    // tap uses the value from the most recent composition, not a fresh check of
    // AdsController.rewardedAd.
    val watchAdReady = AdsController.rewardedAd != null

    // A ready ad gets the primary fill. Otherwise the button shows textColor4, but it stays
    // clickable and falls through to the "not available" Toast.
    val watchAdBtnColor = if (watchAdReady) Color.primary else Color.textColor4
    val watchAdBtnTextColor = if (watchAdReady) Color.background else Color.textColor2

    // When visible is false, nothing is emitted, so the Dialog leaves composition and its window
    // closes.
    if (controller.visible) {
        // Back press and outside taps both go through onDismissRequest, so they hide the dialog
        // the same way the close button does.
        Dialog(
            onDismissRequest = { controller.hide() },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            // The clip comes before the background, so the background is painted inside the 8dp
            // rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.background),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.save_game),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = Color.primary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = stringResource(R.string.watch_a_awarded_ad_to_save_now),
                        color = Color.textColor2,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The wait text is built by joining the current leftTimeText and the localized
                    // suffix with a single space. It updates only when this function recomposes.
                    Text(
                        text = NewDownloadSystem.leftTimeText + " " + stringResource(R.string.left_to_save_another_game),
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color.textColor2,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // This is a Spacer with only bottom padding, so it adds an 8dp gap before the
                    // ad button.
                    Spacer(modifier = Modifier.padding(bottom = 8.dp))
                    // watch rewarded ad
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .clickable(
                                onClick = {
                                    if (watchAdReady) {
                                        // The cast assumes the composition's context is an
                                        // Activity. The callback's boolean decides between
                                        // unlocking the save and showing an error Toast.
                                        AdsController.showAwardedAd(context as Activity) { success ->
                                            if (success) {
                                                // The flag is set before onAllowDownload runs, so
                                                // any code that reads it during that call already
                                                // sees true.
                                                NewDownloadSystem.watchedAdWaitingForDownload = true
                                                // The dialog is hidden only after the callback
                                                // returns, so the callback runs while visible is
                                                // still true.
                                                controller.onAllowDownload.invoke()
                                                controller.hide()
                                            } else {
                                                // On failure the dialog stays open, and the user can
                                                // retry the ad or choose another option.
                                                Toast.makeText(
                                                    context,
                                                    context.getString(R.string.something_went_wrong),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    } else {
                                        // This branch is taken whenever readiness was false at the
                                        // last composition, even if an ad has loaded since then.
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.ad_not_available),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            )
                            .background(
                                watchAdBtnColor,
                                RoundedCornerShape(8.dp)
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // With the Row aligned to the top, the 8dp top padding on this icon
                            // and the label, and 7dp on the unlock icon, set their vertical
                            // positions by hand.
                            Image(
                                painter = painterResource(id = R.drawable.ic_video_1),
                                contentDescription = "wathc ad icon",
                                modifier = Modifier
                                    .padding(
                                        top = 8.dp,
                                        end = 8.dp
                                    )
                                    .height(18.dp),
                                colorFilter = ColorFilter.tint(
                                    watchAdBtnTextColor
                                )
                            )
                            Text(
                                text = stringResource(R.string.watch_ad),
                                modifier = Modifier.padding(vertical = 8.dp),
                                color = watchAdBtnTextColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Start and end padding on the two icons space them away from the
                            // label. All three share watchAdBtnTextColor, so they grey out
                            // together when no ad is ready.
                            Image(
                                painter = painterResource(id = R.drawable.ic_unlock),
                                contentDescription = "unlock icon",
                                modifier = Modifier
                                    .padding(
                                        start = 8.dp,
                                        top = 7.dp
                                    )
                                    .height(18.dp),
                                colorFilter = ColorFilter.tint(
                                    watchAdBtnTextColor
                                )
                            )
                        }
                    }
                    // The "or" string is uppercased at render time, using the default locale of
                    // String.uppercase().
                    Text(
                        text = stringResource(R.string.or).uppercase(),
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = Color.textColor2,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(R.string.subscribe_to_premium_msg),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = Color.textColor2,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Tapping subscribe starts SubscriptionActivity with an Int extra "plan_id" of
                    // 2. It then hides the dialog right away, without waiting for any purchase
                    // result.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .clickable(
                                onClick = {
                                    val intent = Intent(
                                        context,
                                        SubscriptionActivity::class.java
                                    )
                                    intent.putExtra("plan_id", 2)
                                    context.startActivity(intent)
                                    controller.hide()
                                }
                            )
                            .background(
                                Color.yellow,
                                RoundedCornerShape(8.dp)
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The height is applied before the end padding, so the 8dp inset sits
                            // inside the 18dp-tall node and separates the icon from the label.
                            Image(
                                painter = painterResource(id = R.drawable.ic_flash),
                                contentDescription = "flash icon",
                                modifier = Modifier
                                    .height(18.dp)
                                    .padding(end = 8.dp),
                                colorFilter = ColorFilter.tint(
                                    Color.background
                                )
                            )
                            Text(
                                text = stringResource(R.string.subscribe_to_premium),
                                modifier = Modifier.padding(vertical = 2.dp),
                                color = Color.background,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            // The same flash drawable mirrors the first one, with start padding
                            // instead of end padding, so the label is framed symmetrically.
                            Image(
                                painter = painterResource(id = R.drawable.ic_flash),
                                contentDescription = "flash icon",
                                modifier = Modifier
                                    .height(18.dp)
                                    .padding(start = 8.dp),
                                colorFilter = ColorFilter.tint(
                                    Color.background
                                )
                            )
                        }
                    }
                    // The top padding comes before clickable, so the 16dp gap above the border is
                    // not part of the tap area. Only the 28dp bordered box responds.
                    Box(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .fillMaxWidth()
                            .clickable(
                                onClick = {
                                    controller.hide()
                                }
                            )
                            .height(28.dp)
                            .border(
                                BorderStroke(2.dp, Color.textColor2),
                                RoundedCornerShape(8.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The uneven horizontal padding (9dp start, 14.5dp end) offsets the
                        // icon-and-label group within the bordered close button.
                        Row(
                            modifier = Modifier.padding(
                                start = 9.dp,
                                end = 14.5.dp,
                            ),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The small x icon has only 1dp of end padding, so it sits almost
                            // against the close label. Both are tinted textColor2 to match the
                            // border.
                            Image(
                                painter = painterResource(id = R.drawable.ic_small_x),
                                contentDescription = "close icon",
                                modifier = Modifier
                                    .height(18.dp)
                                    .padding(end = 1.dp),
                                colorFilter = ColorFilter.tint(Color.textColor2)
                            )
                            // The close label uses a 12sp size, one step below the 13sp used by
                            // the other buttons' labels.
                            Text(
                                text = stringResource(R.string.close),
                                modifier = Modifier,
                                color = Color.textColor2,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}
