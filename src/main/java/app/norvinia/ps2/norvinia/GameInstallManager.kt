package app.norvinia.ps2.norvinia

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.norvinia.ps2.norvinia.models.GameManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * The games on this device (downloading, installing, installed), kept in filesDir/games_list.json,
 * and the recently played ones (newest first). The lists are Compose state, so the Games, Home and
 * Favorites pages follow them; download callbacks read [gameList] from other threads under
 * [listLock].
 */
object GameInstallManager {
    private const val LIST_FILE = "games_list.json"
    private const val PLAYED_KEY = "played_games_ids"
    private const val MAX_PLAYED = 10

    val listLock = Any()
    val gameList: SnapshotStateList<GameManager> = mutableStateListOf()
    val playedGames: SnapshotStateList<GameManager> = mutableStateListOf()

    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var loaded = false

    /** The device's games, read from storage on the first call. */
    fun getGameList(context: Context): List<GameManager> {
        if (!loaded) synchronized(listLock) {
            if (!loaded) {
                val file = File(context.filesDir, LIST_FILE)
                val stored: List<GameManager> = runCatching {
                    gson.fromJson<List<GameManager>>(file.readText(), object : TypeToken<List<GameManager>>() {}.type)
                }.getOrNull().orEmpty()
                // A game that was downloading or installing when the app stopped is left waiting.
                stored.forEach { if (it.status == 1 || it.status == 5 || it.status == 6) it.status = 0 }
                gameList.clear()
                gameList.addAll(stored)
                val ids = SharedPreferencesManager.getString(context, PLAYED_KEY).orEmpty()
                    .split(',').mapNotNull { it.toIntOrNull() }
                playedGames.clear()
                playedGames.addAll(ids.mapNotNull { id -> stored.firstOrNull { it.id == id && it.status == 2 } })
                loaded = true
            }
        }
        return synchronized(listLock) { gameList.toList() }
    }

    fun getGameById(id: Int): GameManager? = synchronized(listLock) { gameList.firstOrNull { it.id == id } }

    /** Adds [game] (or returns the entry already there for its id) and stores the list. */
    fun addGame(context: Context, game: GameManager): GameManager {
        getGameList(context)
        val entry = synchronized(listLock) {
            gameList.firstOrNull { it.id == game.id } ?: game.also { gameList.add(0, it) }
        }
        // Where the Games tab stores the cropped icon (Utils.cropGameIcon)
        if (entry.iconPath.isEmpty()) entry.iconPath = File(File(context.filesDir, "icons"), "${entry.id}.png").path
        updateList(context)
        return entry
    }

    /** Drops [game] from the device's games and from the recently played ones. */
    fun removeGame(context: Context, game: GameManager) {
        synchronized(listLock) { gameList.removeAll { it.id == game.id } }
        playedGames.removeAll { it.id == game.id }
        savePlayed(context)
        updateList(context)
    }

    /** Switches the favourite flag of [game] (kept with the list and by file name in GamesApi). */
    fun favoriteGame(context: Context, game: GameManager) {
        game.favorite = !game.favorite
        game.favoriteMutable.value = game.favorite
        GamesApi.setPlayFavorite(context, game.gameFileName, game.favorite)
        updateList(context)
    }

    /** Puts [game] first among the recently played. */
    fun addPlayedGame(context: Context, game: GameManager) {
        val run = {
            playedGames.removeAll { it.id == game.id }
            playedGames.add(0, game)
            while (playedGames.size > MAX_PLAYED) playedGames.removeAt(playedGames.size - 1)
            savePlayed(context)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) run() else main.post(run)
    }

    /** Stores the list as it is now. */
    fun updateList(context: Context) {
        val json = synchronized(listLock) { gson.toJson(gameList.toList()) }
        runCatching { File(context.filesDir, LIST_FILE).writeText(json) }
            .onFailure { Log.e("GameInstallManager", "Could not store the games list", it) }
    }

    private fun savePlayed(context: Context) {
        SharedPreferencesManager.setString(context, PLAYED_KEY, playedGames.joinToString(",") { it.id.toString() })
    }
}
