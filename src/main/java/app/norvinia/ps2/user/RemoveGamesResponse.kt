/*
 * Gson model of a game-removal reply; the removed and requested counts default to zero when
 * absent.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class RemoveGamesResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("removed") val removed: Int = 0,
    @SerializedName("requested") val requested: Int = 0
)
