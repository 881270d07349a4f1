/*
 * Gson model of a season rank reply; seasonId and rank are null when omitted.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class SeasonRankResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("season_id") val seasonId: Int? = null,
    @SerializedName("rank") val rank: Int? = null
)
