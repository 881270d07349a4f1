package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.Utils
import com.android.billingclient.api.PurchasesUpdatedListener

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {

    private val subscriptionViewModel = SubscriptionViewModel()

    private val allBenefits = mutableListOf<BenefitItem>()

    // Shows the active subscription, the benefits of its plan and the other plans the user may switch to.
    @Composable
    fun ChangePlan(

    ) {
        Spacer(modifier = Modifier.height(6.dp))
        val statusText = getString(R.string.subscription_activated)
        PaymentStatus(statusText)
        Spacer(modifier = Modifier.height(14.dp))

        // Without a current purchase the benefits box is left out, but the activated status above
        // is still shown.
        if (subscriptionViewModel.currentPurchase != null) {
            // The !! relies on the null check just above.
            val currentPlan =
                Utils.getPlanFromPurchase(subscriptionViewModel.currentPurchase!!)
            val planName = getPlanName(currentPlan)

            // A benefit is shown when its planNames contain the current plan's name. If none
            // match, the box shows only its heading.
            val benefits =
                allBenefits.filter { benefit -> planName in benefit.planNames }
            Box(
                modifier = Modifier
                .padding(start = 24.dp, end = 24.dp)
                    .background(color = Style.Color.primary, shape = RoundedCornerShape(8.dp)),
                contentAlignment =  Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.your_benefits),
                        color = app.norvinia.ps2.norvinia.Style.Color.background,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    benefits.forEach { benefitItem ->
                        BenefitItem(
                            heading = benefitItem.title,
                            subheading = benefitItem.description,
                        )
                    }

                }
            }

        }
        Spacer(
            modifier = Modifier
                .height(14.dp)
        )
        Text(
            text = stringResource(R.string.change_your_subscription),
            modifier = Modifier
                .padding(horizontal = 14.dp),
            color = app.norvinia.ps2.norvinia.Style.Color.textColor2,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(
            modifier = Modifier.height(12.dp)
        )
        // The plan list stays empty until the plans have loaded, and also when there is no current
        // purchase.
        if (subscriptionViewModel.currentPurchase != null && subscriptionViewModel.loadedPlans) {
            // Only the first SKU of the purchase is compared, so just that one plan is left out
            // below. first() throws if the purchase lists no SKU.
            val sku = subscriptionViewModel.currentPurchase!!.skus.first().toString()
            subscriptionViewModel.subscriptionPlans.forEach { subscription ->
                if (subscription.productId != sku) {
                    PlanItem(productDetails = subscription)
                }
            }
        }

    }
}
