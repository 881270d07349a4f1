/*
 * Gson model of a subscription redemption reply; any absent field stays false or null.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Timestamps are kept as unparsed strings.
 */
data class RedeemSubscriptionResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("sub_type") val subType: String? = null,
    @SerializedName("activated_at") val activatedAt: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
