package app.norvinia.ps2.norvinia.models

/** A shared save of a game that can be downloaded. */
class GameSaveLink(
    var id: Int = 0,
    var description: String = "",
    var downloads: Int = 0,
)
