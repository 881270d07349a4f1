package app.norvinia.ps2.user.playtime

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.EnumSet
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Counts the time a game is really played and adds it to [PlaytimeStore] (the season total
 * `pendingMs` and the game's `byGame` entry), from where [PlaytimeSender] sends it.
 *
 * Time counts from [start] to [stop] while nothing pauses it (the activity in the background, the
 * in-game menu, the pad editor) and while the player is not idle: after [IDLE_MS] without pad
 * input the clock stops until the next input. Counted time is written every [FLUSH_MS], on every
 * pause and on [stop], so a killed process loses at most one interval.
 */
object PlaytimeTracker {

    enum class Pause { EDITOR, MENU, ACTIVITY }

    private const val TAG = "PLAYTIME"
    private const val FLUSH_MS = 60_000L
    private const val IDLE_MS = 5 * 60_000L

    private var context: Context? = null
    private var gameId = 0
    private val pauses: MutableSet<Pause> = EnumSet.noneOf(Pause::class.java)

    /** Start of the stretch not yet written; 0 while the clock stands. */
    private var countedFrom = 0L
    private var lastInput = 0L
    private var timer: Timer? = null

    @Synchronized
    fun start(context: Context, gameId: Int) {
        if (this.context != null) stop(context)
        this.context = context.applicationContext
        this.gameId = gameId
        pauses.clear()
        val now = SystemClock.elapsedRealtime()
        lastInput = now
        countedFrom = now
        timer = Timer("playtime", true).apply {
            schedule(timerTask { flush(SystemClock.elapsedRealtime()) }, FLUSH_MS, FLUSH_MS)
        }
    }

    /** Writes what is counted and ends the session; later calls do nothing. */
    @Synchronized
    fun stop(context: Context) {
        if (this.context == null) return
        flush(SystemClock.elapsedRealtime())
        timer?.cancel()
        timer = null
        countedFrom = 0L
        this.context = null
    }

    @Synchronized
    fun pause(reason: Pause) {
        flush(SystemClock.elapsedRealtime())
        pauses += reason
        countedFrom = 0L
    }

    @Synchronized
    fun resume(reason: Pause) {
        pauses -= reason
        if (context == null || pauses.isNotEmpty() || countedFrom != 0L) return
        // Coming back from a pause is the player acting, like a pad input.
        val now = SystemClock.elapsedRealtime()
        lastInput = now
        countedFrom = now
    }

    /** Any pad input (touch pad or controller) marks the player as active. */
    @Synchronized
    fun onPadInput(key: Int, value: Int, pressed: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Back from idle: close the counted stretch at the idle limit and restart it now.
        if (now - lastInput > IDLE_MS) flush(now)
        lastInput = now
    }

    /** Adds the time since [countedFrom] (cut at the idle limit) to the store. */
    @Synchronized
    private fun flush(now: Long) {
        val ctx = context ?: return
        if (countedFrom == 0L || pauses.isNotEmpty()) return
        val ms = minOf(now, lastInput + IDLE_MS) - countedFrom
        countedFrom = now
        if (ms <= 0L) return
        val id = gameId
        runCatching {
            PlaytimeStore.update(ctx) { s ->
                s.pendingMs += ms
                if (id > 0) s.byGame[id] = (s.byGame[id] ?: 0L) + ms
            }
        }.onFailure { Log.e(TAG, "could not store $ms ms of play time", it) }
    }
}
