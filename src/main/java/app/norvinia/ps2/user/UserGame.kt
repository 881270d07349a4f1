package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Игра в списке пользователя
 */
data class UserGame(
    @SerializedName("game_id") val gameId: Int = 0,
    @SerializedName("title")   val title: String = "",
    @SerializedName("logo")    val logo: String = "",
    @SerializedName("time_ms") val timeMs: Long = 0L
)
