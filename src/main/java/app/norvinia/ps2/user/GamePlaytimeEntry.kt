package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Playtime of a single game, in milliseconds.
 */
data class GamePlaytimeEntry(
    @SerializedName("game_id")  val gameId:  Int,
    @SerializedName("time_ms")  val timeMs:  Long
)
