/*
 * Gson model of the current season reply, bundling a Season, which carries its ranking, with
 * prizes, nextSeason and me.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Lists default to empty and nested objects to null, so season, nextSeason and me each need a null
 * check.
 */
data class SeasonResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("rank") val rank: Int? = null,
    @SerializedName("season") val season: Season? = null,
    @SerializedName("prizes") val prizes: List<Prize> = emptyList(),
    @SerializedName("next_season") val nextSeason: NextSeason? = null,
    @SerializedName("me") val me: MeRank? = null
)
