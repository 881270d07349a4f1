/*
 * One review a user wrote about a game, mapped from JSON by Gson: the star count, comment text and
 * date, plus the game's title and logo.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class UserReview(
    @SerializedName("id")         val id: Int = 0,
    @SerializedName("game_id")    val gameId: Int = 0,
    @SerializedName("stars")      val stars: Int = 0,
    @SerializedName("comment")    val comment: String = "",
    @SerializedName("date")       val date: String = "",
    @SerializedName("game_title") val gameTitle: String = "",
    @SerializedName("game_logo")  val gameLogo: String = ""
)
