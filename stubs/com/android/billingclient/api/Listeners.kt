// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here, so this package answers from a fixed catalogue (see BillingStandIn).
// Same names and shapes as the library, only the members the app uses.
package com.android.billingclient.api

/** Receives the result of a purchase flow (and of purchases completed outside the app). */
fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
