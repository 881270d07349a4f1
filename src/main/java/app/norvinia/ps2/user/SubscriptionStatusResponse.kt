/*
 * Gson model for the subscription status reply. A missing field leaves the subscription inactive,
 * with a null type and expiry.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class SubscriptionStatusResponse(
    @SerializedName("active") val active: Boolean = false,
    @SerializedName("sub_type") val subType: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
