/*
 * Keeps pending play time, per-game totals, lease end times, a not-before time and a stop flag as
 * one JSON file in the app's files directory. Callers go through update, which loads the State,
 * lets the block change it in place, then writes the whole object back. If the file is missing or
 * unreadable, update starts from a default State.
 */
package app.norvinia.ps2.user.playtime

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * On-device store for pending play time.
 *
 * Every change is a read-modify-write under a cross-process file lock
 * (`FileChannel.lock`), so that separate processes do not interleave their
 * reads and writes of the file.
 */
object PlaytimeStore {
    private const val FILE = "playtime_pending.json"
    private const val LOCK_FILE = "playtime_pending.lock"

    /**
     * Mutable on purpose: update saves the fields as the block leaves them.
     */
    class State(
        var pendingMs: Long = 0L,
        /** gameId -> pending milliseconds, in insertion order. */
        val byGame: MutableMap<Int, Long> = LinkedHashMap(),
        /** Time until which the season lease lasts (0 = none). */
        var seasonLeaseUntil: Long = 0L,
        var gamesLeaseUntil: Long = 0L,
        var notBefore: Long = 0L,
        var stopPending: Boolean = false,
    )

    /**
     * The synchronized block keeps threads of this process off the same lock, since
     * FileChannel.lock throws if this JVM already holds an overlapping lock. If the block throws,
     * write is skipped and the file stays unchanged.
     */
    fun <T> update(context: Context, block: (State) -> T): T = synchronized(this) {
        val app = context.applicationContext
        RandomAccessFile(File(app.filesDir, LOCK_FILE), "rw").use { lockFile ->
            lockFile.channel.lock().use {
                val file = File(app.filesDir, FILE)
                val state = read(file)
                val result = block(state)
                write(file, state)
                return result
            }
        }
    }

    private fun read(file: File): State {
        if (!file.exists()) return State()
        return runCatching {
            val json = JSONObject(file.readText())
            val byGame = LinkedHashMap<Int, Long>()
            val obj = json.optJSONObject("by_game")
            if (obj != null) {
                for (key in obj.keys()) {
                    // Keys that are not numbers are skipped, and entries that are not positive are
                    // dropped, so "7": 0 is not loaded.
                    val gameId = key.toIntOrNull() ?: continue
                    val ms = obj.optLong(key)
                    if (gameId > 0 && ms > 0) byGame[gameId] = ms
                }
            }
            // Missing keys read as 0 or false through the opt getters. A negative pending_ms is
            // raised to 0.
            State(
                pendingMs = json.optLong("pending_ms").coerceAtLeast(0L),
                byGame = byGame,
                seasonLeaseUntil = json.optLong("season_lease_until"),
                gamesLeaseUntil = json.optLong("games_lease_until"),
                notBefore = json.optLong("not_before"),
                stopPending = json.optBoolean("stop_pending"),
            )
        }.getOrElse { State() } // corrupt cache self-heals
    }

    private fun write(file: File, state: State) {
        val byGame = JSONObject()
        for ((gameId, ms) in state.byGame) {
            // Setting a game's value to 0 or below removes it from the saved file.
            if (ms > 0) byGame.put(gameId.toString(), ms)
        }
        val json = JSONObject()
            .put("pending_ms", state.pendingMs.coerceAtLeast(0))
            .put("by_game", byGame)
            .put("season_lease_until", state.seasonLeaseUntil)
            .put("games_lease_until", state.gamesLeaseUntil)
            .put("not_before", state.notBefore)
            .put("stop_pending", state.stopPending)
        // The file is replaced by a rename instead of being rewritten in place. If the rename
        // fails, the JSON is written straight to the file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) {
            file.writeText(json.toString())
            tmp.delete()
        }
    }
}
