/*
 * Gson model of an add-games reply: success flag plus counts of games added and requested.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class AddGamesResponse(
    @SerializedName("success")   val success:   Boolean = false,
    @SerializedName("added")     val added:     Int     = 0,
    @SerializedName("requested") val requested: Int     = 0
)
