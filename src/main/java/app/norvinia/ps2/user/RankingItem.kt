package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/** One row of a season's ranking. */
data class RankingItem(
    @SerializedName("position") val position: Int = 0,
    @SerializedName("google_id") val googleId: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("sub") val sub: String? = null,
    @SerializedName("online") val online: Boolean = false,
    @SerializedName("time_ms") val timeMs: Long = 0,
    @SerializedName("boosted") val boosted: Boolean = false
)
