package app.norvinia.ps2.norvinia.models

import com.google.gson.annotations.SerializedName

/** A game category of the server's catalogue. [totalGames] <= 0 means unknown. */
data class Category(
    var id: Int = 0,
    var name: String = "",
    var slug: String = "",
    @SerializedName("total_games") var totalGames: Int = 0,
)
