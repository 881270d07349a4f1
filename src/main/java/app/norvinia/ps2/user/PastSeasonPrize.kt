/*
 * Gson maps one past-season prize entry from JSON, with the winner nested as a PastSeasonWinner
 * object.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, which gives a no-argument constructor, so JSON keys that are
 * missing keep these defaults.
 */
data class PastSeasonPrize(
    @SerializedName("position")   val position: Int = 0,
    @SerializedName("prize")      val prize: String = "",
    @SerializedName("color")      val color: String? = null,
    @SerializedName("type")       val type: String = "",
    @SerializedName("value")      val value: String? = null,
    @SerializedName("product")    val product: String? = null,
    @SerializedName("currency")   val currency: String? = null,
    @SerializedName("value_local") val valueLocal: Double? = null,
    @SerializedName("winner")     val winner: PastSeasonWinner? = null
)
