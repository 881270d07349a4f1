/*
 * Fetches the subscription products from Google Play Billing and publishes the lowest first-phase
 * price as Compose state. load opens a short-lived BillingClient, queries the ids in
 * SubscriptionActivity.subsIdList, closes the connection in the reply callback and then sets the
 * price. If setup, the query or the price lookup fails, the state stays null, so a later load call
 * tries again; once a price is set, load returns at once.
 */
package app.norvinia.ps2.norvinia.removeAdsV2

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams

/** The price of the cheapest subscription plan (e.g. "$1.99"), shown beside the premium button. */
object SubscriptionPriceHolder {

    private val price = mutableStateOf<String?>(null)

    /** Null until [load] has got the prices. */
    val minPrice: State<String?> get() = price

    fun load(context: Context) {
        // Only a stored price stops a new query; calls made before the first reply arrives each
        // open their own client.
        if (price.value != null) return
        // The application context keeps the client from holding an activity; the purchase listener
        // does nothing because this client only reads prices.
        val client = BillingClient.newBuilder(context.applicationContext)
            .setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On a failed setup the client is closed and the price stays null.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    client.endConnection()
                    return
                }
                val products = SubscriptionActivity.subsIdList.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
                }
                // The connection is closed first in the callback, whatever the result.
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, details ->
                    client.endConnection()
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
                    // Each plan contributes the first pricing phase of its first offer, and plans
                    // without offers are dropped. The cheapest by micros wins: with phases of
                    // 1,990,000 and 4,990,000 micros, the first one's formattedPrice is kept. With
                    // no phases at all, minByOrNull gives null.
                    price.value = details
                        .mapNotNull { it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull() }
                        .minByOrNull { it.priceAmountMicros }?.formattedPrice
                }
            }

            // A dropped connection is not retried here; the next load call builds a new client.
            override fun onBillingServiceDisconnected() {}
        })
    }
}
