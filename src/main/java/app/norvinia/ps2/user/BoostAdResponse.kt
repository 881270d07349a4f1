package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Rewarded video reward response.
 */
data class BoostAdResponse(
    @SerializedName("success")        val success: Boolean = false,
    @SerializedName("activated")      val activated: Boolean = false,
    @SerializedName("boost_end_at")   val boostEndAt: String? = null,
    @SerializedName("multiplier")     val multiplier: Double = 1.0,
    @SerializedName("reason")         val reason: String? = null
)
