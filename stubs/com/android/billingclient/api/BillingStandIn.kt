// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here. This object is the stand-in's "Play account": a fixed catalogue
// of three monthly subscriptions and the purchases made while [paid] is on.
// Main code never touches it; tests switch it with BillingStandIn.paid = true and reset().
package com.android.billingclient.api

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

object BillingStandIn {

    /**
     * Off (the default): the account is unpaid; it owns nothing and every purchase flow ends
     * with USER_CANCELED. On: a purchase flow succeeds with a PURCHASED, unacknowledged purchase
     * of the chosen product, which queries then return until it is replaced or [reset].
     */
    @JvmStatic
    @Volatile
    var paid: Boolean = false

    private class Owned(
        val orderId: String,
        val productId: String,
        val purchaseTime: Long,
        val purchaseToken: String,
        var acknowledged: Boolean,
    )

    private val owned = mutableListOf<Owned>()
    private val orderCounter = AtomicLong(0)

    /** Back to unpaid with no purchases. */
    @JvmStatic
    fun reset() {
        paid = false
        synchronized(owned) { owned.clear() }
    }

    // ---- catalogue ----

    private class Plan(val id: String, val name: String, val micros: Long)

    private val plans = listOf(
        Plan("sub_plus", "PLUS", 1_990_000L),
        Plan("sub_pro", "PRO", 4_990_000L),
        Plan("sub_premium", "PREMIUM", 9_990_000L),
    )

    internal const val CURRENCY = "USD"

    internal fun offerToken(productId: String) = "standin-offer-$productId-monthly"

    internal fun productDetails(productId: String, productType: String): ProductDetails? {
        if (productType != BillingClient.ProductType.SUBS) return null
        val plan = plans.firstOrNull { it.id == productId } ?: return null
        val price = "$" + String.format(java.util.Locale.US, "%.2f", plan.micros / 1_000_000.0)
        val phase = ProductDetails.PricingPhase(price, plan.micros, CURRENCY, "P1M")
        val offer = ProductDetails.SubscriptionOfferDetails(
            basePlanId = "monthly",
            offerId = null,
            offerToken = offerToken(plan.id),
            offerTags = emptyList(),
            pricingPhases = ProductDetails.PricingPhases(listOf(phase)),
        )
        return ProductDetails(
            productId = plan.id,
            productType = BillingClient.ProductType.SUBS,
            name = plan.name,
            title = plan.name,
            description = "${plan.name} monthly subscription",
            subscriptionOfferDetails = listOf(offer),
        )
    }

    // ---- purchases ----

    private fun Owned.toPurchase() = Purchase(
        orderId = orderId,
        products = listOf(productId),
        purchaseTime = purchaseTime,
        purchaseToken = purchaseToken,
        purchaseState = Purchase.PurchaseState.PURCHASED,
        isAcknowledged = acknowledged,
        isAutoRenewing = true,
    )

    internal fun purchases(productType: String): List<Purchase> {
        if (!paid || productType != BillingClient.ProductType.SUBS) return emptyList()
        return synchronized(owned) { owned.map { it.toPurchase() } }
    }

    internal fun owns(productId: String) =
        paid && synchronized(owned) { owned.any { it.productId == productId } }

    internal fun ownsToken(token: String) =
        paid && synchronized(owned) { owned.any { it.purchaseToken == token } }

    /** Records a new purchase of [productId], replacing the purchase [replacing] if given. */
    internal fun buy(productId: String, replacing: String?): Purchase = synchronized(owned) {
        if (replacing != null) owned.removeAll { it.purchaseToken == replacing }
        val n = orderCounter.incrementAndGet()
        val item = Owned(
            orderId = String.format(java.util.Locale.US, "GPA.0000-0000-0000-%05d", n),
            productId = productId,
            purchaseTime = System.currentTimeMillis(),
            purchaseToken = "standin-token-" + UUID.randomUUID(),
            acknowledged = false,
        )
        owned.add(item)
        item.toPurchase()
    }

    /** Marks the purchase acknowledged; false when the account does not own it. */
    internal fun acknowledge(token: String): Boolean = synchronized(owned) {
        val item = owned.firstOrNull { it.purchaseToken == token } ?: return false
        if (!paid) return false
        item.acknowledged = true
        true
    }
}
