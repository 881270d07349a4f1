/*
 * Shows a premium upsell dialog whose visibility is driven by the controller's showDialog flag.
 * While the flag is true, the dialog renders a crown icon, a title, a message and a subscribe
 * button. Tapping the button starts SubscriptionActivity and then clears the flag. A back press or
 * a tap outside the dialog also clears it. The preview builds its own controller with the flag
 * already set.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style.Color
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity
import app.norvinia.ps2.norvinia.views.CrownIcon
import java.util.Locale

@Composable
fun BePlusProPremiumDialog(controller: BePlusProPremiumController) {
    // The context is read here, during composition, because the clickable lambda below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    // When the flag is false nothing is emitted, so the Dialog leaves composition and closes.
    if (controller.showDialog) {
        // A back press and an outside tap both route through onDismissRequest, so each one only
        // hides the dialog through the controller.
        Dialog(
            onDismissRequest = {
                controller.showDialog = false
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            // The background is given a rounded shape here instead of being clipped, because this
            // box has no clickable area whose ripple would need clipping.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = Color.background,
                        shape = RoundedCornerShape(10.dp)
                    )

            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CrownIcon()
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = stringResource(id = R.string.go_premium),
                        style = TextStyle(
                            color = Color.primary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp
                        )
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = stringResource(id = R.string.go_premium_msg),
                        modifier = Modifier.padding(horizontal = 18.dp),
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Color.textColor,
                            fontSize = 14.sp
                        )
                    )

                    Spacer(modifier = Modifier.size(8.dp))

                    // This box acts as the subscribe button. The clip comes before the background
                    // and clickable, so both the fill and the press ripple keep the 8dp rounded
                    // corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(32.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.primary)
                            .clickable {
                                val intent = Intent(context, SubscriptionActivity::class.java)
                                // The request carries a plan_id extra with the integer 1.
                                intent.putExtra("plan_id", 1)
                                context.startActivity(intent)

                                // The flag is cleared after startActivity, so the dialog is gone
                                // when the user returns to this screen.
                                controller.showDialog = false
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.subscribe).uppercase(Locale.ROOT),
                            style = TextStyle(
                                color = Color.darkTextColor,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                        )
                    }
                }

            }
        }
    }

}
@Composable
@Preview (showBackground = true)
fun PreviewMySampleDialog() {
    // A new controller is created and opened directly, so the preview renders the dialog in its
    // visible state.
    val myController = BePlusProPremiumController()
    myController.showDialog = true
    BePlusProPremiumDialog(controller = myController)
}
