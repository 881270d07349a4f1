/*
 * Draws a ticket-styled upgrade strip that offers to remove ads and opens the subscription screen
 * when its button is tapped. The banner reads the shared AdsControllerViewModel.CAN_SHOW_ADS flag
 * first and draws nothing unless it is true. Inside a fixed-height yellow Box, two edge canvases
 * are laid down first. A Row is then drawn over them, holding a tinted crown icon on the left and
 * a message with a rounded button filling the rest.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AdsControllerViewModel
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity

@Composable
fun RemoverAdsBanner(){

    // This returns before any layout is emitted, so with the flag off the banner takes no space at
    // all rather than leaving an empty strip.
    if (!AdsControllerViewModel.CAN_SHOW_ADS.value) return
    val context = LocalContext.current

    // The strip is fixed at 55dp, and its Box children stack in declaration order. The edges are
    // therefore drawn under the Row that follows.
    Box(modifier = Modifier.padding().fillMaxWidth().height(55.dp).background(Style.Color.yellow)
    ) {

        // Edge drawn in the background colour on the end side (alignRight = true); the start side
        // below uses false, so the two edges mirror each other.
        Box(modifier = Modifier.fillMaxHeight().align(Alignment.TopEnd)) {
            TicketDetails().TicketEdgeCanvas(
                numberOfTriangles = 8,
                color = Style.Color.background,
                alignRight = true
            )
        }

        Box(modifier = Modifier.fillMaxHeight().align(Alignment.TopStart)) {
            TicketDetails().TicketEdgeCanvas(
                numberOfTriangles = 8,
                color = Style.Color.background,
                alignRight = false
            )
        }

        // Declared last, so the icon and text paint above both edge canvases.
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.fillMaxHeight().padding(start = 15.dp),
                contentAlignment = Alignment.Center
            ) {
                // The icon is tinted with the page background colour so it reads as cut out of the
                // yellow strip. The remove_ads string doubles as its accessibility label.
                Image(
                    painter = painterResource(R.drawable.ic_crown),
                    contentDescription = context.getString(R.string.remove_ads),
                    modifier = Modifier.size(36.dp),
                    colorFilter = ColorFilter.tint(Style.Color.background)
                )
            }

            // weight(1f) gives this column all width left after the 15dp-padded icon box, so the
            // message and button centre within that remainder.
            Column(
                modifier = Modifier.fillMaxHeight().weight(1f).padding(end = 10.dp, top = 4.dp, bottom = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val message = context.getString(R.string.remover_ads_msg)

                Text(
                    text = message,
                    color = Style.Color.background,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 2.dp),
                    fontWeight = FontWeight.Bold,
                    fontFamily = Style.Font.audiowide,
                    textAlign = TextAlign.Center,
                )

                // clip comes before background so the fill takes the 8dp rounded corners. The
                // click launches SubscriptionActivity with an explicit Intent built from the
                // composition's Context.
                Box (
                    modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp).clip(RoundedCornerShape(8.dp)).background(Style.Color.background).height(27.dp)
                        .clickable { context.startActivity(Intent(context, SubscriptionActivity::class.java)) },
                    contentAlignment = Alignment.Center
                    ) {
                    // Kotlin's uppercase() is locale-invariant, so the label's casing does not
                    // follow the device locale.
                    val buttonLabel = context.getString(R.string.remove_ads).uppercase()

                    Text(
                        text = buttonLabel,
                        color = Style.Color.white,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 0.dp),
                        fontFamily = Style.Font.audiowide,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }





    }
}


@Preview
@Composable
fun preview(){
    // The preview draws an empty frame whenever CAN_SHOW_ADS is false in the preview environment.
    RemoverAdsBanner()
}
