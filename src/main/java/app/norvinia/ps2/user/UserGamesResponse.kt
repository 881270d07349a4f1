package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * Обертка для эндпоинта GET {googleId}/games
 */
data class UserGamesResponse(
    @SerializedName("games") val games: List<UserGame> = emptyList()
)
