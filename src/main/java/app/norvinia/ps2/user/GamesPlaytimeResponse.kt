/*
 * Gson maps this class to a JSON object with a "success" flag and a "games" list of playtime
 * entries.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * When built without arguments, this reads as a failure with no games.
 */
data class GamesPlaytimeResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("games") val games: List<GamePlaytimeEntry> = emptyList()
)
