// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here, so this package answers from a fixed catalogue (see BillingStandIn).
// Same names and shapes as the library, only the members the app uses.
package com.android.billingclient.api

/** A product of the catalogue with its subscription offers. */
class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val name: String,
    val title: String,
    val description: String,
    /** The offers of a subscription product; null for one-time products. */
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    override fun toString() = "ProductDetails(productId=$productId, name=$name)"

    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        /** Identifies this offer in BillingFlowParams.ProductDetailsParams. */
        val offerToken: String,
        val offerTags: List<String>,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        /** The price with its currency sign, for example "$4.99". */
        val formattedPrice: String,
        /** The price in millionths of the currency unit: 4990000 is 4.99. */
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        /** ISO 8601 period, "P1M" for monthly. */
        val billingPeriod: String,
    )
}
