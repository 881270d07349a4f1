// Part of the Google Play Billing stand-in (com.android.billingclient:billing): Play Billing is a
// service that cannot run here, so this package answers from a fixed catalogue (see BillingStandIn).
// Same names and shapes as the library, only the members the app uses.
package com.android.billingclient.api

/** Outcome of a billing call: a BillingClient.BillingResponseCode and a message for developers. */
class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {

    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""
        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }
        fun build() = BillingResult(responseCode, debugMessage)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        internal fun of(code: Int, message: String = "") =
            newBuilder().setResponseCode(code).setDebugMessage(message).build()
    }
}
