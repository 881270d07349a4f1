package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Server's current time in epoch ms; null when absent.
 */
data class ServerTimeResponse(
    @SerializedName("now") val now: Double? = null
)
