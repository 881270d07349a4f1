package app.norvinia.ps2.norvinia.models

import app.norvinia.ps2.norvinia.ConsoleType
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.google.gson.annotations.SerializedName

/**
 * A game of the server's catalogue (Gson body of the game calls). It is also written with a
 * FIELD-visibility Jackson mapper into [gameJson], the "gameJson" extra of GameActivity, and read
 * back from it, so every property has a default (no-arg constructor).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Game(
    var id: Int = 0,
    var title: String = "",
    /** Cover image URL. */
    var logo: String = "",
    var views: Int = 0,
    var rating: Double = 0.0,
    /** Marks an ad cell placed among the games. */
    @SerializedName("is_ads") var isAds: Boolean = false,
    var description: String = "",
    /** Screenshot URLs. */
    var images: List<String> = emptyList(),
    /** Short video URL, if any. */
    var video: String? = null,
    var size: String = "",
    var region: String = "",
    var category: Int = 0,
    /** Comma-separated language codes ("en,pt,..."). */
    @SerializedName("game_lang") var gameLang: String? = null,
    @SerializedName("game_file_name") var gameFileName: String = "",
    @SerializedName("game_type") var gameType: String = "",
    @SerializedName("console_type") var consoleType: ConsoleType = ConsoleType.PS2,
    var emu: Int = 0,
) {
    /** Jackson JSON of this game, filled by the caller before opening GameActivity. */
    var gameJson: String = ""

    /** The installable record of this game; status 0 (waiting), nothing downloaded yet. */
    @JsonIgnore
    fun getGameManager(): GameManager = GameManager(
        id = id,
        title = title,
        logo = logo,
        gameFileName = gameFileName,
        gameType = gameType,
        consoleType = consoleType,
        emu = emu,
    )
}
