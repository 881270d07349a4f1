/*
 * Sends locally accumulated playtime to the server in two independent streams: a season total
 * (pendingMs) and per-game totals (byGame), both kept in PlaytimeStore. trySendPending loads the
 * session and runs the season send, then the games send, which happens only when a session exists.
 * Each send reserves its stream by writing a lease deadline inside PlaytimeStore.update, starts an
 * asynchronous Retrofit call, and clears the lease in the callback. On HTTP 200 only the amount
 * that was sent is subtracted, so time added while the request is in flight is kept. Amounts are
 * capped per send.
 */
package app.norvinia.ps2.user.playtime

import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.models.UserTimePlayingResponse
import app.norvinia.ps2.user.GamePlaytimeEntry
import app.norvinia.ps2.user.GamesPlaytimeBody
import app.norvinia.ps2.user.GamesPlaytimeResponse
import app.norvinia.ps2.user.PlaytimeResponse
import app.norvinia.ps2.user.SessionManager
import app.norvinia.ps2.user.UserApi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PlaytimeSender {

    private const val TAG = "PLAYTIME"

    /** Не ждём ответ дольше — иначе lease мёртвый. */
    private const val LEASE_MS: Long = 60_000L

    /** Минимальный интервал между попытками сезона. */
    private const val MIN_INTERVAL_MS: Long = 16_000L

    /** Не шлём больше 23 часов за раз. */
    private const val MAX_SEND_MS: Long = 23L * 3600_000L

    /** Максимум времени на одну игру за отправку и максимум игр в одной отправке. */
    private const val MAX_GAME_ENTRY_MS: Long = 29L * 86_400_000L // 29 дней
    /**
     * byGame is sorted by descending time and only this many of the largest entries go into one
     * request; the rest wait for a later send.
     */
    private const val MAX_GAME_ENTRIES: Int = 300

    /**
     * Отправляет накопленное время:
     *   1) season (если pending > 0)
     *   2) games  (только при наличии сессии и если byGame не пусто)
     */
    fun trySendPending(context: Context) {
        // ctx is captured by callbacks that run after this method returns, so the application
        // context is used rather than the caller's.
        val ctx = context.applicationContext
        // Loads the session before any hasSession check, both here and inside sendSeason.
        SessionManager.load(ctx)

        sendSeason(ctx)
        if (SessionManager.hasSession()) {
            sendGames(ctx)
        }
    }

    private fun sendSeason(ctx: android.content.Context) {
        // Без JWT используем legacy-авторизацию по googleId
        val hasJwt = SessionManager.hasSession()
        // The legacy id is computed only without a JWT. Anonymous users and blank or "x-"-prefixed
        // ids give null, and then the season is not sent at all.
        val googleIdForLegacy = if (hasJwt) null else AppSettings
            .getUser(ctx)
            ?.takeIf { !it.isAnonym && it.googleId.isNotBlank() && !it.googleId.startsWith("x-") }
            ?.googleId
        if (!hasJwt && googleIdForLegacy == null) return

        val nowElapsed = SystemClock.elapsedRealtime()

        // The lambda returns the amount to send, or 0 to skip, and writes the lease in the same
        // update. For example, pendingMs of 30 h sends 23 h (82,800,000 ms), and the remaining 7 h
        // is left for the next send.
        val shouldSend = PlaytimeStore.update(ctx) { s ->
            if (s.pendingMs <= 0L) return@update 0L
            if (leaseActive(s.seasonLeaseUntil, nowElapsed)) return@update 0L
            // The notBefore backoff is checked only on the JWT path; the legacy path never sets
            // notBefore.
            if (hasJwt && waitActive(s.notBefore, nowElapsed)) return@update 0L
            s.seasonLeaseUntil = nowElapsed + LEASE_MS
            s.pendingMs.coerceAtMost(MAX_SEND_MS)
        }

        if (shouldSend <= 0L) return
        if (googleIdForLegacy != null) sendLegacy(ctx, shouldSend, googleIdForLegacy) else sendNew(ctx, shouldSend)
    }

    private fun sendNew(ctx: Context, amount: Long) {
        UserApi.create().playtime(amount).enqueue(object : Callback<PlaytimeResponse> {
            override fun onResponse(call: Call<PlaytimeResponse>, response: Response<PlaytimeResponse>) {
                val now = SystemClock.elapsedRealtime()
                when (response.code()) {
                    200 -> {
                        // Subtracts the sent amount rather than zeroing pendingMs, so time added
                        // during the request is kept. The coercion keeps the value from going
                        // negative. The next attempt is then held back for 16 s.
                        PlaytimeStore.update(ctx) { s ->
                            s.pendingMs = (s.pendingMs - amount).coerceAtLeast(0L)
                            s.seasonLeaseUntil = 0L
                            s.notBefore = now + MIN_INTERVAL_MS
                        }
                        val body = response.body()
                        Log.d(
                            TAG,
                            "sent=$amount registered=${body?.registered} credited=${body?.totalTimeAdded} " +
                                "added=${body?.addedMs} clamped=${body?.clamped}"
                        )
                    }
                    // The delay is taken from the first source that yields a value: retryAfterMs
                    // in the JSON error body, then the Retry-After header in seconds multiplied by
                    // 1000, then 16 s. Parse exceptions are swallowed. For example, a body with no
                    // retryAfterMs and a header of "30" gives 30,000 ms.
                    429 -> {
                        // Парсим серверный retry — сохраняем в notBefore нашего state.
                        val parsedRetry = runCatching {
                            val raw = response.errorBody()?.string()
                            UserApi.gson.fromJson(raw, PlaytimeResponse::class.java)?.retryAfterMs
                        }.getOrNull()
                            ?: response.headers()["Retry-After"]?.toLongOrNull()?.times(1000)
                            ?: MIN_INTERVAL_MS
                        PlaytimeStore.update(ctx) { s ->
                            s.seasonLeaseUntil = 0L
                            s.notBefore = now + parsedRetry
                        }
                        Log.w(TAG, "rate limited, retry in ${parsedRetry}ms")
                    }
                    else -> {
                        // Any other status releases the lease and waits 16 s; pendingMs is left
                        // untouched.
                        PlaytimeStore.update(ctx) { s ->
                            s.seasonLeaseUntil = 0L
                            s.notBefore = now + MIN_INTERVAL_MS
                        }
                        Log.w(TAG, "playtime failed code=${response.code()}")
                    }
                }
            }

            override fun onFailure(call: Call<PlaytimeResponse>, t: Throwable) {
                val now = SystemClock.elapsedRealtime()
                PlaytimeStore.update(ctx) { s ->
                    s.seasonLeaseUntil = 0L
                    s.notBefore = now + MIN_INTERVAL_MS
                }
                // сохраняем pending — повтор попозже
            }
        })
    }

    private fun sendLegacy(ctx: Context, amount: Long, googleId: String) {
        // Старый API: секрет + google_id, без токена
        ApiInterface.create().setUserTimePlaying(
            amount,
            "API_SECRET_PLACEHOLDER",
            googleId
        ).enqueue(object : Callback<UserTimePlayingResponse> {
            override fun onResponse(
                call: Call<UserTimePlayingResponse>,
                response: Response<UserTimePlayingResponse>
            ) {
                // При ответе 200 списываем отправленное из pending.
                if (response.code() == 200) {
                    // Only the lease is cleared here and no notBefore is set, so a failed legacy
                    // send can be retried on the next call.
                    PlaytimeStore.update(ctx) { s ->
                        s.pendingMs = (s.pendingMs - amount).coerceAtLeast(0L)
                        s.seasonLeaseUntil = 0L
                    }
                } else {
                    PlaytimeStore.update(ctx) { s -> s.seasonLeaseUntil = 0L }
                }
            }
            override fun onFailure(
                call: Call<UserTimePlayingResponse>,
                t: Throwable
            ) {
                PlaytimeStore.update(ctx) { s -> s.seasonLeaseUntil = 0L }
            }
        })
    }

    private fun sendGames(ctx: Context) {
        val nowElapsed = SystemClock.elapsedRealtime()

        // For example, with 350 games only the 300 largest are sent, and a 40-day entry is sent as
        // 29 days. After success, 11 days remain for that game.
        val snapshot = PlaytimeStore.update(ctx) { s ->
            if (s.byGame.isEmpty()) return@update emptyMap<Int, Long>()
            if (leaseActive(s.gamesLeaseUntil, nowElapsed)) return@update emptyMap<Int, Long>()
            s.gamesLeaseUntil = nowElapsed + LEASE_MS

            // Кэпим: MAX_GAME_ENTRIES по размеру, потом снапшнот.
            val entries = s.byGame.entries
                .sortedByDescending { it.value }
                .take(MAX_GAME_ENTRIES)
                .associate { it.key to it.value.coerceAtMost(MAX_GAME_ENTRY_MS) }
            entries
        }

        if (snapshot.isEmpty()) return

        val body = GamesPlaytimeBody(
            snapshot.map { (slug, ms) -> GamePlaytimeEntry(slug, ms) }
        )

        UserApi.create().gamesPlaytime(body).enqueue(object : Callback<GamesPlaytimeResponse> {
            override fun onResponse(
                call: Call<GamesPlaytimeResponse>,
                response: Response<GamesPlaytimeResponse>
            ) {
                // On 200 each sent value is subtracted from the current count, so a game that grew
                // during the request keeps the difference. Entries that reach zero or below are
                // removed. The lease is cleared for every response code, and the games stream has
                // no backoff.
                PlaytimeStore.update(ctx) { s ->
                    if (response.code() == 200) {
                        // Списываем только отправленные entries (аддитивно, не clear всего).
                        for ((slug, ms) in snapshot) {
                            val remaining = (s.byGame[slug] ?: 0L) - ms
                            if (remaining > 0L) s.byGame[slug] = remaining else s.byGame.remove(slug)
                        }
                    }
                    s.gamesLeaseUntil = 0L
                }
                if (response.code() != 200) {
                    Log.w(TAG, "games/playtime failed code=${response.code()}")
                }
            }
            override fun onFailure(call: Call<GamesPlaytimeResponse>, t: Throwable) {
                PlaytimeStore.update(ctx) { s -> s.gamesLeaseUntil = 0L }
            }
        })
    }

    /**
     * A deadline more than LEASE_MS ahead, for example now plus 90,000 ms, counts as inactive, so
     * an out-of-range stored value cannot block sending.
     */
    private fun leaseActive(leaseUntil: Long, now: Long): Boolean =
        leaseUntil > now && (leaseUntil - now) <= LEASE_MS

    /**
     * The same bound applies with one hour. A notBefore of now plus 7,200,000 ms gives false, so
     * the wait is not applied.
     */
    private fun waitActive(notBefore: Long, now: Long): Boolean =
        notBefore > now && (notBefore - now) <= 3_600_000L
}
