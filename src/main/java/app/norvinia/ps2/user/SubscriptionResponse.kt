package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Обертка для эндпоинта POST subscription
 */
data class SubscriptionResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("sub")     val sub: String? = null
)
