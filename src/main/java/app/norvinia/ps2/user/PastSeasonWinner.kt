/*
 * Gson maps a prize winner's JSON object, where googleId alone is non-nullable and reads as empty
 * when absent.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class PastSeasonWinner(
    @SerializedName("google_id") val googleId: String = "",
    @SerializedName("username")  val username: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("time_ms")   val timeMs: Long? = null
)
