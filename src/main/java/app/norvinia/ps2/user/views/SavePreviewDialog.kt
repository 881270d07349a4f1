/*
 * Shows a full-screen dialog for the game and save held in SavePreviewDialogController.preview,
 * and shows nothing while it is null. The dismiss request, a tap outside the card and a successful
 * Play all close it through SavePreviewDialogController.hide(). The screenshot comes from
 * SavePreviewShot on the IO dispatcher and appears once it is ready. Play passes the game and save
 * to SaveLauncher when the context is an Activity and SaveLauncher.canLaunch() allows it;
 * otherwise a failure toast is shown.
 */
package app.norvinia.ps2.user.views

import android.app.Activity
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.mygames.SaveLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Preview of the save in [SavePreviewDialogController.preview]: its screenshot, slot and engine, and Play. */
@Composable
fun SavePreviewDialog(dim: Float = 0.4f) {
    // Returning early when preview is null takes the whole dialog out of composition.
    val (game, save) = SavePreviewDialogController.preview.value ?: return
    // Read outside the Dialog content. The Play handler uses it both for the Activity cast and for
    // its toasts.
    val context = LocalContext.current
    // Turning off the platform default width lets the content cover the whole window, so the outer
    // Box can catch taps beside the card.
    Dialog(
        onDismissRequest = { SavePreviewDialogController.hide() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        val view = LocalView.current
        // Runs once each time the dialog enters composition, with the dialog's own view and dim,
        // which defaults to 0.4.
        LaunchedEffect(Unit) { SavePreviewDialogWindow(view, dim) }
        // Starts as null and restarts when save changes, so opening another save reloads its shot.
        // While loading, or when SavePreviewShot yields null, the frame below stays empty.
        val shot by produceState<ImageBitmap?>(null, save) {
            value = withContext(Dispatchers.IO) { SavePreviewShot(save) }
        }
        // The remembered source with a null indication gives no ripple. A tap anywhere outside the
        // card hides the dialog.
        Box(
            Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) { SavePreviewDialogController.hide() },
            contentAlignment = Alignment.Center
        ) {
            // The outer 24dp padding comes before the clip, so it acts as a margin. widthIn
            // followed by fillMaxWidth gives the full width, up to 420dp. The empty clickable
            // consumes taps on the card, so they never reach the outer Box and close the dialog.
            Column(
                Modifier
                    .padding(24.dp)
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.background2)
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    // In landscape the image fills the height: the rest is reached by scrolling.
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(game.title, color = Style.Color.textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                // The 4:3 frame keeps its space before the image arrives. ContentScale.Fit
                // letterboxes other shapes over background4.
                Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp)).background(Style.Color.background4)) {
                    shot?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                }
                Spacer(Modifier.height(10.dp))
                // An auto save reads as the auto label, then " · 5 minutes ago". Slot 2 reads as
                // the slot label followed by " 2 · ...". savedAt is taken as epoch milliseconds
                // and compared with now.
                Text(
                    (if (save.isAuto) stringResource(R.string.my_games_auto) else stringResource(R.string.my_games_save_slot) + " " + save.slot) +
                        " · " + DateUtils.getRelativeTimeSpanString(save.savedAt),
                    color = Style.Color.textColor2, fontSize = 13.sp
                )
                // SaveLauncher.opensInAdvanced chooses between the advanced and default engine
                // labels.
                Text(
                    stringResource(R.string.my_games_opens_in_engine) + " " + stringResource(
                        if (SaveLauncher.opensInAdvanced(game, save)) R.string.my_games_engine_advanced else R.string.my_games_engine_default
                    ),
                    color = Style.Color.textColor3, fontSize = 12.sp, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.my_games_play_save),
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Style.Color.primary)
                        .clickable {
                            val activity = context as? Activity
                            // If the context is not an Activity, or canLaunch is false, the dialog
                            // stays open and only the failure toast appears.
                            if (activity != null && SaveLauncher.canLaunch()) {
                                // The dialog is hidden before the launch starts.
                                SavePreviewDialogController.hide()
                                SaveLauncher.launch(activity, game, save)
                                Toast.makeText(context, context.getString(R.string.my_games_save_loaded), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, context.getString(R.string.my_games_save_load_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                        .padding(vertical = 10.dp),
                    color = Style.Color.white, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                )
            }
        }
    }
}
