// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here, so this package answers from a fixed catalogue (see BillingStandIn).
// Same names and shapes as the library, only the members the app uses.
package com.android.billingclient.api

/** A purchase the account owns (a snapshot; query again to see later changes). */
class Purchase internal constructor(
    val orderId: String?,
    val products: List<String>,
    val purchaseTime: Long,
    val purchaseToken: String,
    val purchaseState: Int,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
) {
    /** Old name of [products], still used by the app. */
    @Deprecated("Use products", ReplaceWith("products"))
    val skus: ArrayList<String>
        get() = ArrayList(products)

    override fun toString() =
        "Purchase(orderId=$orderId, products=$products, state=$purchaseState, acknowledged=$isAcknowledged)"

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
