/*
 * Gson model of an upcoming season and its prizes; missing JSON keys keep the zero, empty or null
 * defaults.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class NextSeason(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("start_at") val startAt: String? = null,
    @SerializedName("prizes") val prizes: List<Prize> = emptyList(),
    @SerializedName("eligible_players") val eligiblePlayers: Int = 0
)
