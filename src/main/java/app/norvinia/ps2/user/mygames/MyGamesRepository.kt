package app.norvinia.ps2.user.mygames

import android.content.Context
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.user.SessionManager
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.playtime.PlaytimeStore
import java.io.File

//Private-library data loading: games with their saves, playtime and recency. A failed playtime
//fetch from the server never fails the load.
object MyGamesRepository {

    //`"<name> (<8 hex digits>).<2-digit slot>.p2s"` - files not matching this are skipped.
    private val SAVE_NAME = Regex("""^(.+?) \(([0-9A-Fa-f]{8})\)\.(\d{2})\.p2s$""")

    //Installed games (status == 2).
    fun loadInstalled(context: Context, recentIds: List<Int>): List<MyGame> =
        build(context, GameInstallManager.getGameList(context).filter { it.status == 2 }, recentIds)

    fun loadFavorites(
        context: Context,
        favorites: List<GameManager>,
        recentIds: List<Int>
    ): List<MyGame> = build(context, favorites, recentIds)

    private fun build(
        context: Context,
        games: List<GameManager>,
        recentGameIds: List<Int>
    ): List<MyGame> {
        // Ids of 0 or below are dropped, and a game listed twice keeps only its first entry, so
        // each id yields one `MyGame`.
        val distinct = games.filter { it.id > 0 }.distinctBy { it.id }
        // Serials are resolved once for the whole list; a game whose file name has no serial gets
        // an empty `saves` list.
        val serials = GameSerialCache.serialsFor(context, distinct.map { it.gameFileName })
        val savesBySerial = savesBySerial(context)
        // This can issue a blocking `execute()` request, so `build` must not run on the main
        // thread.
        val playtimeMs = playedMsByGame(context)
        return distinct.map { game ->
            //`iconPath` is used when it points to an existing local file; otherwise `logo` is
            //used as the icon.
            val localIcon = game.iconPath?.takeIf { it.isNotBlank() }?.let { File(it) }?.takeIf { it.isFile }
            MyGame(
                id = game.id,
                title = game.title,
                gameFileName = game.gameFileName,
                emu = game.emu,
                installed = game.status == 2,
                cover = localIcon
                    ?: game.logo?.takeIf { it.isNotBlank() },
                playedMs = playtimeMs[game.id] ?: 0L,
                saves = serials[game.gameFileName]
                    ?.let { savesBySerial[it] }.orEmpty(),
                //Position in `recentGameIds`; games not in it sort to the back.
                recentRank = recentGameIds.indexOf(game.id).let { if (it >= 0) it else Int.MAX_VALUE }
            )
        }
    }

    //Saves live either directly in `sstates/` or one directory level below it; both are scanned.
    //Saves for each serial are sorted newest first.
    private fun savesBySerial(context: Context): Map<String, List<MyGameSave>> {
        val sstates = File(context.getExternalFilesDir(null), "sstates")
        // Only one directory level is scanned; deeper files are ignored, and a missing `sstates`
        // folder gives an empty map.
        val files = sstates.listFiles().orEmpty().flatMap { entry ->
            when {
                entry.isFile -> listOf(entry)
                entry.isDirectory -> entry.listFiles().orEmpty().filter { it.isFile }
                else -> emptyList()
            }
        }
        return files
            .mapNotNull { file ->
                val match = SAVE_NAME.matchEntire(file.name) ?: return@mapNotNull null
                // Saves whose advanced flag can't be read are left out entirely.
                val advanced = NativeAppBridge.saveFileIsAdvanced(file) ?: return@mapNotNull null
                // Keys are uppercased, so a save is found in `build` only when the cached serial
                // is uppercase too.
                val serial = match.groupValues[1].uppercase()
                serial to MyGameSave(
                    slot = match.groupValues[3].toInt(),
                    file = file,
                    advanced = advanced,
                    savedAt = file.lastModified(),
                )
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, saves) -> saves.sortedByDescending { it.savedAt } }
    }

    //Starts from this device's own totals (`PlaytimeStore`) and, when a session exists and the
    //user games request succeeds, adds the synced `timeMs` on top. A failed request leaves the
    //local totals as they are.
    private fun playedMsByGame(context: Context): Map<Int, Long> {
        val playedMsByGame = mutableMapOf<Int, Long>()
        // Local totals are copied first so synced values add onto them rather than replace them.
        PlaytimeStore.update(context) { state ->
            state.byGame.forEach { (gameId, ms) -> playedMsByGame[gameId] = ms }
        }

        val googleId = AppSettings.getUser(context)?.googleId?.takeIf { it.isNotBlank() }
        if (SessionManager.hasSession() && googleId != null) {
            // Any thrown error or non-2xx response yields `null`, leaving only local totals.
            val synced = runCatching { UserApi.create().getUserGames(googleId).execute() }
                .getOrNull()
                ?.takeIf { it.isSuccessful }
                ?.body()
            synced?.games?.forEach { game ->
                playedMsByGame[game.gameId] = (playedMsByGame[game.gameId] ?: 0L) + game.timeMs
            }
        }

        return playedMsByGame
    }
}
