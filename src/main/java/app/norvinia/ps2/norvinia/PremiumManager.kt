package app.norvinia.ps2.norvinia

import android.content.Context
import app.norvinia.ps2.norvinia.removeAdsV2.Plan
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the user is premium: an active Play subscription, or else a plan redeemed with a code
 * that the user server confirms ([SubscriptionCodeManager.activePlanId]). Premium turns the ads
 * off and is copied into the stored user (planId, premium, plan). Unknown (false) until the first
 * [refresh] answers.
 */
object PremiumManager {

    private val premium = MutableStateFlow(false)

    fun isPremium(): StateFlow<Boolean> = premium.asStateFlow()

    fun isPremiumNow(): Boolean = premium.value

    /** Asks Play Billing for the user's subscriptions and updates the premium state. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        val client = BillingClient.newBuilder(app)
            .setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    client.endConnection()
                    update(app, null)
                    return
                }
                val params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
                client.queryPurchasesAsync(params) { result, purchases ->
                    client.endConnection()
                    val active = if (result.responseCode == BillingClient.BillingResponseCode.OK)
                        purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    else null
                    update(app, active?.products?.firstOrNull())
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /** A purchase went through: premium at once, then confirmed by a [refresh]. */
    fun onPurchaseConfirmed(context: Context) {
        set(true)
        refresh(context)
    }

    private fun update(context: Context, billingPlanId: String?) {
        val planId = billingPlanId ?: SubscriptionCodeManager.activePlanId(context)
        set(planId != null)
        val user = AppSettings.getUser(context) ?: return
        if (user.planId == planId && user.premium == (planId != null)) return
        user.planId = planId
        user.premium = planId != null
        user.plan = when (planId) {
            "sub_plus" -> Plan.PlUS
            "sub_pro" -> Plan.PRO
            "sub_premium" -> Plan.PREMIUM
            else -> null
        }
        AppSettings.setUser(context, user)
    }

    private fun set(value: Boolean) {
        premium.value = value
        AdsControllerViewModel.canShowAds.value = !value
    }
}
