package app.norvinia.ps2.norvinia.models

import com.google.gson.annotations.SerializedName

/** One page of a game list. */
class GamesResponse(
    var games: List<Game> = emptyList(),
    @SerializedName("has_more") var hasMore: Boolean = false,
)
