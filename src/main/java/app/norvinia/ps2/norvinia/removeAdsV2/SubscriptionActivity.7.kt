package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.views.CrownIcon
import app.norvinia.ps2.norvinia.views.TicketDetails
import com.android.billingclient.api.PurchasesUpdatedListener

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {

    private val subscriptionViewModel = SubscriptionViewModel()

    @Composable
    fun PaymentStatus(message: String, showBackground: Boolean = true) {
        // Nothing is drawn while there is no current purchase, so callers get an empty slot rather
        // than a placeholder.
        if (subscriptionViewModel.currentPurchase != null) {
            // The non-null assertion depends on the check above; the purchase is read again here
            // instead of being held in a local value.
            val planName =
                getPlanName(Utils.getPlanFromPurchase(subscriptionViewModel.currentPurchase!!))
            var modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp)
            // With the background on, the box fills the whole area and centers the content in it.
            // Otherwise it only wraps its content, so it can sit inside another layout.
            if (showBackground) modifier = modifier.fillMaxSize()

            Box(
                contentAlignment = Alignment.Center,
                modifier = modifier,
            ) {

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {

                    CrownIcon()

                    Text(
                        text = message,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        color = app.norvinia.ps2.norvinia.Style.Color.primary,
                        modifier = Modifier.padding(8.dp),
                        textAlign = TextAlign.Center
                    )


                    // A fixed 190 by 34 dp ticket, with the plan name centered over the two
                    // perforated edges.
                    Box(
                        modifier = Modifier
                            .width(190.dp)
                            .height(34.dp)
                            .background(Style.Color.yellow),
                        contentAlignment = Alignment.Center, // Ensures text is centered within the Box
                    ) {
                        // Draw the perforated edges
                        TicketDetails().TicketEdgeCanvas(
                            modifier = Modifier.align(Alignment.CenterStart),
                            5,
                            Style.Color.yellow,
                            true
                        ) // Left edge
                        // Only the left edge passes true as the fourth argument. The right edge
                        // keeps that parameter's default.
                        TicketDetails().TicketEdgeCanvas(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            5,
                            Style.Color.yellow
                        ) // Right edge

                        // Plan name
                        Text(
                            text = planName,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = app.norvinia.ps2.norvinia.Style.Color.background,
                            modifier = Modifier,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }

}
