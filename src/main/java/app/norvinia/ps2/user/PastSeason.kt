/*
 * Gson model of a finished season and its prizes; missing keys keep the zero, empty or null
 * defaults.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class PastSeason(
    @SerializedName("season_id") val seasonId: Int = 0,
    @SerializedName("season_title") val seasonTitle: String = "",
    @SerializedName("season_end_at") val seasonEndAt: String? = null,
    @SerializedName("prizes") val prizes: List<PastSeasonPrize> = emptyList()
)
