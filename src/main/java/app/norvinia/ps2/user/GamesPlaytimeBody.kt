/*
 * Gson maps this class to a JSON object whose "games" key holds the playtime entries.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class GamesPlaytimeBody(
    @SerializedName("games")
    val games: List<GamePlaytimeEntry>
)
