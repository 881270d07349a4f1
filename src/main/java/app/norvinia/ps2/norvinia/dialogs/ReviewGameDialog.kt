/*
 * Shows a modal dialog for rating a game with one to five stars and, once signed in with Google, a
 * comment. The dialog reads and writes shared state on ReviewGameDialogController: visibility,
 * star count, comment text, loading flag and the current game id. Without an account it shows only
 * a sign-in button, and a successful sign-in asks the controller to load this user's review.
 * Sending requires a star count, rejects comments containing any entry of offensiveWordList, then
 * calls sendReview with a completion callback. That callback clears the spinner, closes the dialog
 * and shows a toast.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.GoogleLoginResult
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.rememberGoogleLogin
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.norvinia.views.RatingBar
import app.norvinia.ps2.norvinia.views.ReviewButton
import app.norvinia.ps2.norvinia.views.offensiveWordList
import app.norvinia.ps2.norvinia.views.sendReview
import coil.compose.rememberAsyncImagePainter

@Composable
fun ReviewGameDialog() {
    // Nothing is composed while the controller says hidden. Because this return comes before the
    // remember calls, the local offensiveWordFound and isSending flags leave composition and start
    // false again each time the dialog reopens.
    if (!ReviewGameDialogController.visible.value) return
    val context = LocalContext.current
    // Stars and comment are state held by the controller, not remembered here, so the values
    // survive recomposition and closing the dialog.
    val stars = ReviewGameDialogController.stars
    val comment = ReviewGameDialogController.comment
    val offensiveWordFound = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }

    // Only a Success result triggers a reload. Any other result is ignored, so the dialog keeps
    // showing the sign-in button.
    val login = rememberGoogleLogin { googleLoginResult ->
        when (googleLoginResult) {
            is GoogleLoginResult.Success -> {
                // Asks the controller to fetch the signed-in user's existing review for the
                // current game.
                ReviewGameDialogController.loadMyReview()
            }

            else -> {}
        }
    }

    // Back presses and taps outside the dialog are routed to the controller's hide, so visibility
    // is decided in one place.
    Dialog(onDismissRequest = { ReviewGameDialogController.hide() }) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Style.Color.background3)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Either controller loading or a send in progress replaces the whole form with a
            // spinner. This also means the review button cannot be tapped again while a request is
            // pending.
            if (ReviewGameDialogController.loading.value || isSending.value) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier.size(52.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        LoadingAnimation()
                    }
                }
                // Leaves the Box content lambda early, so the form below is not composed during
                // loading.
                return@Box
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.rate_this_game),
                    color = Style.Color.textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.size(4.dp))
                // RatingBar reports a Double, and toInt drops any fraction, so 4.0 is stored as 4.
                // Zero is treated below as no rating chosen.
                RatingBar(
                    modifier = Modifier.height(48.dp),
                    initialValue = stars.intValue.toDouble(),
                    starSize = 38.dp,
                    onChangeValue = {
                        stars.intValue = it.toInt()
                    }
                )
                Spacer(modifier = Modifier.size(7.dp))

                // The account is read on each composition. A non-null account unlocks the comment
                // field and send button; null shows the Google sign-in button instead.
                val account = LoginWithGoogle.account
                if (account != null) {
                    Row(verticalAlignment = Alignment.Top) {
                        Image(
                            painter = rememberAsyncImagePainter(account.photoUrl),
                            contentDescription = "account image",
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop
                        )

                        Spacer(modifier = Modifier.size(7.dp))

                        // Each keystroke is written straight into the controller's comment state,
                        // so the text is kept if the dialog is closed and reopened.
                        OutlinedTextField(
                            value = comment.value,
                            onValueChange = {
                                comment.value = it
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .border(
                                    width = 2.dp,
                                    color = Style.Color.textColor2,
                                    shape = RoundedCornerShape(8.dp)
                                ),
                            textStyle = TextStyle(Style.Color.textColor),
                            placeholder = {
                                Text(text = stringResource(id = R.string.review_placeholder))
                            },
                            colors = OutlinedTextFieldDefaults.colors(
                                cursorColor = Style.Color.textColor,
                                focusedLabelColor = Style.Color.textColor,
                                )
                        )
                    }
                    Spacer(modifier = Modifier.size(10.dp))
                    // Checks run in order: a star count first, then the offensive-word screen,
                    // then the network send. A failed check returns before isSending is set.
                    ReviewButton(
                        text = stringResource(id = R.string.review),
                        onClick = {
                            if (stars.intValue == 0) {
                                // A rating of 0 means no star was picked, so a toast asks for 1 to
                                // 5 and nothing is sent.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.rate_the_game_between_1_to_5),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@ReviewButton
                            }

                            val comment = comment.value.trim()
                            offensiveWordFound.value = offensiveWordList.any {
                                // Each check is a case-insensitive substring test on the trimmed
                                // comment, so a listed entry inside a longer word also blocks
                                // sending. An empty comment matches nothing unless the list itself
                                // holds an empty entry.
                                comment.contains(it, ignoreCase = true)
                            }
                            if (offensiveWordFound.value) {
                                // The flag stays true until the next tap recomputes it, which
                                // keeps the warning text below visible.
                                return@ReviewButton
                            }
                            val gameId = ReviewGameDialogController.gameId
                            val rating = stars.intValue
                            isSending.value = true
                            sendReview(
                                context = context,
                                gameId = gameId,
                                comment = comment,
                                stars = rating
                            ) {
                                // Runs for both outcomes, so the spinner is removed whether the
                                // send succeeded or failed.
                                isSending.value = false
                                if (it) {
                                    // The game id was captured before sending. If the controller
                                    // now refers to a different game, the dialog is left open for
                                    // that game instead of being closed.
                                    if (ReviewGameDialogController.gameId == gameId) {
                                        ReviewGameDialogController.hide()
                                    }
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.review_sent),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // Only ratings of 4 or 5 go on to AppReviewController. For
                                    // example, a rating of 3 shows the success toast and stops
                                    // there.
                                    if (rating >= 4) {
                                        AppReviewController.showDialogIfAvailable(context)
                                    }
                                } else {
                                    // On failure the dialog stays open, and the stars and comment
                                    // in the controller are untouched, so the user can retry.
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.error_review_the_game),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    )
                    // The warning appears under the button after a blocked send and disappears
                    // once a later tap finds no listed word.
                    if (offensiveWordFound.value) {
                        Spacer(modifier = Modifier.size(10.dp))
                        Text(
                            text = stringResource(id = R.string.review_no_offensive_words),
                            color = Style.Color.red2,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // sign in with Google
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(49.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Style.Color.white)
                            .clickable {
                                // Starts the Google sign-in flow; its result comes back through
                                // the callback given to rememberGoogleLogin above.
                                login.invoke()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.google_icon),
                                contentDescription = stringResource(id = R.string.profile_google_icon_desc),
                                modifier = Modifier
                                    .size(24.dp)
                            )
                            Spacer(modifier = Modifier.size(8.dp))
                            Text(
                                text = stringResource(id = R.string.login_with_google),
                                modifier = Modifier.offset(y = 1.dp),
                                color = Style.Color.background,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}
