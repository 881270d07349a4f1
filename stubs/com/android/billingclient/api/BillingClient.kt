// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here, so this client answers from BillingStandIn: three monthly
// subscriptions (sub_plus, sub_pro, sub_premium) and, by default, an unpaid account (no
// purchases; a purchase flow ends with USER_CANCELED). Same names and shapes as the library,
// only the members the app's billing code uses. Results are delivered asynchronously on the
// calling thread's looper (the main thread when the caller has none), like the library.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Answers billing calls from BillingStandIn instead of Google Play. startConnection marks the
 * client connected at once. Queries and acknowledgements read or change BillingStandIn.
 * launchBillingFlow shows no sheet and settles the purchase from BillingStandIn.paid. Each result
 * is posted through a Handler, and calls made before startConnection or after endConnection give
 * SERVICE_DISCONNECTED.
 */
class BillingClient private constructor(
    @Suppress("unused") private val context: Context,
    private val purchasesUpdatedListener: PurchasesUpdatedListener,
) {
    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        @Deprecated("Use enablePendingPurchases(PendingPurchasesParams)")
        fun enablePendingPurchases() = this

        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        /**
         * Unlike the library, whose build throws when pending purchases were never enabled, this
         * stub builds without either enablePendingPurchases call.
         */
        fun build(): BillingClient = BillingClient(
            context.applicationContext ?: context,
            requireNotNull(listener) { "Please provide a valid listener for purchases updates." },
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }

    @Volatile
    private var connected = false

    val isReady: Boolean
        get() = connected

    private fun deliver(block: () -> Unit) {
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post(block)
    }

    private fun disconnected() = BillingResult.of(
        BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected; call startConnection first."
    )

    /**
     * Unlike the library, which binds to the Play service and reports setup later, this stub is
     * ready at once: isReady is true before onBillingSetupFinished arrives, setup always gives OK
     * and onBillingServiceDisconnected is never called.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        deliver { listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!connected) {
            deliver { listener.onProductDetailsResponse(disconnected(), emptyList()) }
            return
        }
        val found = params.productList.mapNotNull { BillingStandIn.productDetails(it.productId, it.productType) }
        deliver { listener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), found) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!connected) {
            deliver { listener.onQueryPurchasesResponse(disconnected(), emptyList()) }
            return
        }
        val purchases = BillingStandIn.purchases(params.productType)
        deliver { listener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK), purchases) }
    }

    /**
     * Starts the (simulated) purchase sheet. The returned result says whether the flow could start;
     * its outcome reaches the PurchasesUpdatedListener: USER_CANCELED for the unpaid account, or,
     * when BillingStandIn.paid is on, OK with a PURCHASED, unacknowledged purchase.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return disconnected()
        val item = params.productDetailsParamsList.single()
        val details = item.productDetails
        val known = BillingStandIn.productDetails(details.productId, details.productType)
            ?: return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product ${details.productId}")
        if (known.subscriptionOfferDetails?.none { it.offerToken == item.offerToken } == true) {
            return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "Invalid offer token ${item.offerToken}")
        }
        if (!BillingStandIn.paid) {
            deliver {
                purchasesUpdatedListener.onPurchasesUpdated(
                    BillingResult.of(BillingResponseCode.USER_CANCELED, "The stand-in account does not pay."), null
                )
            }
            return BillingResult.of(BillingResponseCode.OK)
        }
        val oldToken = params.subscriptionUpdateParams?.oldPurchaseToken
        val outcome: BillingResult
        val purchases: List<Purchase>?
        when {
            oldToken != null && !BillingStandIn.ownsToken(oldToken) -> {
                outcome = BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Old purchase token not owned")
                purchases = null
            }
            BillingStandIn.owns(details.productId) -> {
                outcome = BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Already subscribed")
                purchases = null
            }
            else -> {
                outcome = BillingResult.of(BillingResponseCode.OK)
                purchases = listOf(BillingStandIn.buy(details.productId, oldToken))
            }
        }
        deliver { purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases) }
        return BillingResult.of(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val result = when {
            !connected -> disconnected()
            BillingStandIn.acknowledge(params.purchaseToken) -> BillingResult.of(BillingResponseCode.OK)
            else -> BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token")
        }
        deliver { listener.onAcknowledgePurchaseResponse(result) }
    }
}
