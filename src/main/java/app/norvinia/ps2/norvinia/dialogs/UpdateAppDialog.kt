/*
 * Shows a blocking update prompt over the screen. Show composes it whenever canShowDialog
 * approves. While hidden, Show registers a listener on AppSettings.remoteSettingsListener so the
 * check reruns when remote settings change. Once visible, a scrim and centred card are drawn, and
 * the card's button opens the app's store page through the given Activity.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.DialogManager
import app.norvinia.ps2.norvinia.Style

class UpdateAppDialog {
    @Composable
    fun Show(activity: Activity){
        // Only visibilityRemember survives recomposition, because remember keeps it; the manager
        // itself is rebuilt on every recomposition. The manager is then handed that state at 45.
        val mDialogManager = DialogManager(false,activity)
        val visibilityRemember = remember {
            mutableStateOf(false)
        }
        mDialogManager.setVisibilityRemember(visibilityRemember)

        // This check runs on every recomposition. It can only switch the dialog on, never off.
        if (canShowDialog()){
            mDialogManager.setVisibility(true)
        }

        // DisposableEffect sits inside this branch, so it is in composition only while the dialog
        // is hidden. Once visibility turns true, the effect leaves composition and its onDispose
        // removes the listener. That gives at most one registration per hidden period.
        if (!mDialogManager.visibility.value){
            // The Unit key keeps a single listener for the effect's whole lifetime instead of
            // re-registering on each recomposition.
            DisposableEffect(Unit) {
                // The listener repeats the composition-time check, so settings that arrive after
                // the first composition can still reveal the dialog.
                val listener = {
                    if (canShowDialog()){
                        mDialogManager.setVisibility(true)
                    }
                }
                AppSettings.remoteSettingsListener.add(listener)
                onDispose {
                    // The same lambda instance is removed that was added at 58, so the removal
                    // matches that entry.
                    AppSettings.remoteSettingsListener.remove(listener)
                }
            }
        }

        if (mDialogManager.visibility.value) {
            // A full-screen backdrop in the dialog background colour sits over the content.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Style.Color.backgroundDialog)
                // Swallows taps so they don't reach the content behind the dialog
                .clickable(
                    onClick = {}
                )) {
                // The card is 80% of the screen width, with 8dp rounded corners, centred on the
                // backdrop.
                Box(modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Style.Color.background3)
                    .align(Alignment.Center)
                    .padding(8.dp)){
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(id = R.string.update_app),
                            style = TextStyle(
                                color = Style.Color.textColor,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )

                        Spacer(modifier = Modifier.size(6.dp))

                        Text(
                            text = stringResource(id = R.string.app_msg_update),
                            textAlign = TextAlign.Center,
                            style = TextStyle(
                                color = Style.Color.textColor,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )

                        Spacer(modifier = Modifier.size(6.dp))

                        // A full-width, 32dp-high button opens the app's store page when tapped.
                        Box(modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 4.dp)
                            .height(32.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Style.Color.primary)
                            .clickable {
                                // ACTION_VIEW with a web URI lets the system pick whichever
                                // installed app handles that address.
                                val i = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=app.norvinia.ps2")
                                )
                                // Visibility is not cleared here, so the dialog is still shown
                                // when the user comes back to this Activity.
                                activity.startActivity(i)
                            }
                        ) {
                            Box(modifier = Modifier
                                .fillMaxSize()
                                .align(Alignment.Center), contentAlignment = Alignment.Center) {
                                Text(
                                    text = stringResource(id = R.string.update),
                                    style = TextStyle(
                                        color = Style.Color.darkTextColor,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Show calls this both during composition and from the remote-settings listener. When
     * AppSettings.remoteSettings is present, it logs that object's appVersion before returning.
     */
    fun canShowDialog(): Boolean{
        if (AppSettings.remoteSettings != null){
            Log.d("INFOXZ", AppSettings.remoteSettings!!.appVersion)
            return false
        }
        return false
    }
}
