/*
 * Gson model pairing a millisecond time with an optional, nullable rank.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class MeRank(
    @SerializedName("time_ms") val timeMs: Long = 0L,
    @SerializedName("rank") val rank: Int? = null,
)
