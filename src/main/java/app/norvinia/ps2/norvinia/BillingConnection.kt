/*
 * Builds one Play Billing client on each `connect` call and keeps it in two places. The instance
 * uses it to query purchases and products and to open the purchase or plan-change sheet. A weak
 * reference in the companion lets the static `handlePurchase` acknowledge purchases through it.
 * `connect` must run first: until it does, every query or launch reports a SERVICE_DISCONNECTED
 * result instead of failing. Once setup succeeds, the caller's follow-up callback does the actual
 * purchase and product queries.
 */
package app.norvinia.ps2.norvinia

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.lang.ref.WeakReference

/**
 * The subscription screen's Play Billing connection: connects, lists purchases and products,
 * starts a purchase or a plan change. Purchase results go to the connecting context when it is a
 * [PurchasesUpdatedListener] (the activity).
 */
class BillingConnection {

    private var billingClient: BillingClient? = null

    /**
     * [onProductDetailsLoaded] gets the connection's outcome (with no purchases); once connected,
     * [onPurchaseUpdated] runs, which queries the purchases and the products.
     */
    fun connect(
        context: Context,
        onProductDetailsLoaded: (BillingResult, List<Purchase>?) -> Unit,
        onPurchaseUpdated: () -> Unit,
    ) {
        // Resolved once per connection; when the context is not a listener, the client's purchase
        // updates reach nothing, because of the null-safe call below.
        val listener = context as? PurchasesUpdatedListener
        val client = BillingClient.newBuilder(context)
            .setListener { result, purchases -> listener?.onPurchasesUpdated(result, purchases) }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Each connect replaces both references, so the client from a previous connect is no
        // longer used here or by `handlePurchase`.
        billingClient = client
        current = WeakReference(client)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Runs on every setup outcome, failures included, so the caller can show the
                // response code; the follow-up queries run only on OK.
                onProductDetailsLoaded(billingResult, null)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) onPurchaseUpdated()
            }

            override fun onBillingServiceDisconnected() {
                // Reported as a made-up SERVICE_DISCONNECTED result; this class does not
                // reconnect, so a new `connect` is needed.
                onProductDetailsLoaded(disconnected(), null)
            }
        })
    }

    fun queryPurchases(productType: String, callback: (BillingResult, List<Purchase>) -> Unit) {
        // With no client, the callback runs at once with an empty list, so callers always get an
        // answer.
        val client = billingClient ?: return callback(disconnected(), emptyList())
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), callback)
    }

    fun queryProducts(productsId: List<String>, prodType: String, callback: (BillingResult, List<ProductDetails>) -> Unit) {
        val client = billingClient ?: return callback(disconnected(), emptyList())
        // Every id gets the same product type, so one call covers only one type (subscriptions or
        // one-time products).
        val products = productsId.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(prodType).build()
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), callback)
    }

    /** Opens the purchase sheet for [productDetails] with the offer [offerToken]. */
    fun purchaseProduct(activity: Activity, productDetails: ProductDetails, offerToken: String): BillingResult {
        val item = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
        return launch(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(item)))
    }

    /** Replaces the subscription bought with [oldPurchaseToken] by [productDetails] (its first offer). */
    fun changeSubscription(activity: Activity, oldPurchaseToken: String, productDetails: ProductDetails): BillingResult {
        // A product with no subscription offer returns ITEM_UNAVAILABLE and opens no sheet.
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build()
        val item = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
        val update = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
            .build()
        return launch(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(item)).setSubscriptionUpdateParams(update),
        )
    }

    private fun launch(activity: Activity, params: BillingFlowParams.Builder): BillingResult {
        val client = billingClient ?: return disconnected()
        // A non-OK result is only logged here; the caller decides what to show from the returned
        // result.
        val result = client.launchBillingFlow(activity, params.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) Log.w(TAG, "launchBillingFlow: $result")
        return result
    }

    companion object {
        private const val TAG = "BillingConnection"

        /** The client connected last, which acknowledges purchases. */
        private var current: WeakReference<BillingClient>? = null

        /**
         * Shared by the instance methods and the static `handlePurchase`, so both report a missing
         * client the same way.
         */
        private fun disconnected() = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            .build()

        /** Acknowledges a bought purchase once; Play refunds purchases left unacknowledged. */
        fun handlePurchase(purchase: Purchase) {
            // Pending purchases and purchases already acknowledged are skipped, so repeated calls
            // for one purchase acknowledge it at most once after Play marks it.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) return
            // Returns silently when no connect has run or the client has been collected.
            val client = current?.get() ?: return
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.acknowledgePurchase(params) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) Log.w(TAG, "acknowledge: $result")
            }
        }
    }
}
