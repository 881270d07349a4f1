package app.norvinia.ps2.norvinia.removeAdsV2

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.CrownIcon
import com.android.billingclient.api.PurchasesUpdatedListener

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {
    private val subscriptionViewModel = SubscriptionViewModel()

    companion object {
        // "sub_pro" here is also the plan that Screen() highlights.
        val subsIdList = listOf("bronze_premium", "sub_pro")
    }

    /** Main Screen */
    @Composable
    fun Screen() {
        val scrollState = rememberScrollState()
        Box(
            Modifier
                .fillMaxSize()
                .background(Style.Color.background)
        ) {
            Column {
                BackToolbar(this@SubscriptionActivity, false)
                Spacer(Modifier.height(10.dp))
                // weight(1f) gives the scrolling column only the height left over, so
                // FooterComponents() stays on screen instead of being pushed below long content.
                Box(Modifier.weight(1f)) {
                    Column(
                        Modifier
                            .padding(bottom = 7.dp)
                            .fillMaxSize()
                            .verticalScroll(scrollState),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Two independent gates: the plan list waits for loadedPlans, while an
                        // existing purchase waits for loadedPurchases; until the relevant one is
                        // set, only Loading() is shown.
                        if (!subscriptionViewModel.purchased) {
                            if (subscriptionViewModel.loadedPlans) {
                                HeaderItems()
                                Spacer(Modifier.height(10.dp))
                                subscriptionViewModel.subscriptionPlans.forEach {
                                    // The "sub_pro" literal must match the entry in subsIdList, or
                                    // no plan is shown as highlighted.
                                    PlanItem(it, it.productId == "sub_pro")
                                }
                            } else Loading()
                        } else {
                            if (subscriptionViewModel.loadedPurchases) {
                                // A pending purchase shows only the pending message, so
                                // ChangePlan() is offered only once the payment has cleared.
                                if (subscriptionViewModel.pendingPurchase) {
                                    PaymentStatus(getString(R.string.pending_payment), true)
                                } else {
                                    ChangePlan()
                                }
                            } else Loading()
                        }
                    }
                }
                FooterComponents()
            }
        }
    }

    private fun errorToLoginWithGoogle(context: Context) {
        Toast.makeText(
            context,
            getString(R.string.error_login_with_google),
            Toast.LENGTH_SHORT
        ).show()
    }

    @Composable
    fun HeaderItems() {
        CrownIcon()
        // Kotlin's uppercase() ignores the device locale, so the result is the same on every
        // device.
        Text(
            text = getString(R.string.support_project).uppercase(),
            color = Style.Color.textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = getString(R.string.subscribe_to_get_benefits),
            color = Style.Color.textColor,
            fontSize = 11.sp
        )
    }
}
