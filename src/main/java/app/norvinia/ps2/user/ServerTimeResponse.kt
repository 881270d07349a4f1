package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Server's current time as an unparsed string; null when absent.
 */
data class ServerTimeResponse(
    @SerializedName("now") val now: String? = null
)
