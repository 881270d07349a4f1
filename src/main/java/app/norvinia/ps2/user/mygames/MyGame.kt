package app.norvinia.ps2.user.mygames

/** One game shown in My Games. */
data class MyGame(
    val id: Int,
    val title: String,
    val gameFileName: String,
    val emu: Int,
    val installed: Boolean,
    val cover: Any?,
    val playedMs: Long,
    val saves: List<MyGameSave>,       // newest first
    val recentRank: Int,
) {
    /**
     * saves are newest first; null when there are none.
     */
    val lastSaveAt: Long? get() = saves.firstOrNull()?.savedAt
}
