/*
 * Gson model wrapping a list of PastSeason entries; an absent list becomes empty.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class SeasonsHistoryResponse(
    @SerializedName("seasons") val seasons: List<PastSeason> = emptyList()
)
