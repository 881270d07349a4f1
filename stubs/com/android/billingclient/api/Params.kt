// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here, so this package answers from a fixed catalogue (see BillingStandIn).
// Same names and shapes as the library, only the members the app uses.
package com.android.billingclient.api

/** Enables pending purchases (accepted and ignored: the stand-in never makes pending ones). */
class PendingPurchasesParams private constructor(
    val oneTimeProducts: Boolean,
    val prepaidPlans: Boolean,
) {
    class Builder internal constructor() {
        private var oneTime = false
        private var prepaid = false
        fun enableOneTimeProducts() = apply { oneTime = true }
        fun enablePrepaidPlans() = apply { prepaid = true }
        /**
         * Unlike the library, whose build throws unless enableOneTimeProducts was called, this
         * stub builds with either flag or with none.
         */
        fun build() = PendingPurchasesParams(oneTime, prepaid)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Which products to look up. */
class QueryProductDetailsParams private constructor(val productList: List<Product>) {

    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId: String? = null
            private var productType: String? = null
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build(): Product = Product(
                requireNotNull(productId) { "Product id must be provided." },
                requireNotNull(productType) { "Product type must be provided." },
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList.toList() }
        fun build(): QueryProductDetailsParams {
            require(productList.isNotEmpty()) { "Product list cannot be empty." }
            return QueryProductDetailsParams(productList)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Which kind of purchases to list (BillingClient.ProductType). */
class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType: String? = null
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(requireNotNull(productType) { "Product type must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** What to buy: one product with the offer chosen, and, for a plan change, the old purchase. */
class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
    class ProductDetailsParams private constructor(
        val productDetails: ProductDetails,
        val offerToken: String?,
    ) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build(): ProductDetailsParams {
                val details = requireNotNull(productDetails) { "ProductDetails is required" }
                if (details.subscriptionOfferDetails != null) {
                    requireNotNull(offerToken) { "offerToken is required for subscriptions" }
                }
                return ProductDetailsParams(details, offerToken)
            }
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(
        val oldPurchaseToken: String,
        val subscriptionReplacementMode: Int,
    ) {
        object ReplacementMode {
            const val UNKNOWN_REPLACEMENT_MODE = 0
            const val WITH_TIME_PRORATION = 1
            const val CHARGE_PRORATED_PRICE = 2
            const val WITHOUT_PRORATION = 3
            const val CHARGE_FULL_PRICE = 5
            const val DEFERRED = 6
        }

        class Builder internal constructor() {
            private var oldPurchaseToken: String? = null
            private var mode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE
            fun setOldPurchaseToken(purchaseToken: String) = apply { oldPurchaseToken = purchaseToken }
            fun setSubscriptionReplacementMode(subscriptionReplacementMode: Int) =
                apply { mode = subscriptionReplacementMode }
            fun build() = SubscriptionUpdateParams(
                requireNotNull(oldPurchaseToken) { "Old purchase token is required" }, mode
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        private var update: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) =
            apply { list = productDetailsParamsList.toList() }
        fun setSubscriptionUpdateParams(subscriptionUpdateParams: SubscriptionUpdateParams) =
            apply { update = subscriptionUpdateParams }
        fun build(): BillingFlowParams {
            require(list.isNotEmpty()) { "Details of the products must be provided." }
            return BillingFlowParams(list, update)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Which purchase to acknowledge. */
class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
