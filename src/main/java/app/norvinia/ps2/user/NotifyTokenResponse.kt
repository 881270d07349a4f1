/*
 * Gson result with two flags, each false when its key is missing.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class NotifyTokenResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("created") val created: Boolean = false
)
