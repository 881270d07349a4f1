package app.norvinia.ps2.user

import android.content.Context
import android.util.Log

import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.SharedPreferencesManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps the account's server-side game list in step with this device's
 * install state:
 *
 *  - installed  → registered with the server
 *  - uninstalled / deleted → unregistered explicitly
 *
 * Two triggers:
 *
 *  1. Per-game, the moment the state changes ([onGameInstalled],
 *     [onGameDeleted]).
 *  2. A one-time full back-fill per account + a retry queue ([syncPending]) —
 *     covers installs made without a session and earlier failed calls.
 *
 * Best-effort and quiet: a failure leaves a queue entry that the next sync
 * retries, and never touches the game lifecycle.
 */
object GamesSync {

    private const val TAG = "GAMES_SYNC"

    private const val PENDING_REGISTER_KEY = "games_sync_pending_register"
    private const val PENDING_UNREGISTER_KEY = "games_sync_pending_unregister" // "12,57,903"
    /**
     * Suffixed with the account's googleId, so each account completes its own one-time back-fill.
     */
    private const val BACKFILL_KEY_PREFIX = "games_backfill_synced_v1_"

    /** Maximum number of ids sent in one add call. */
    private const val MAX_IDS_PER_CALL = 300

    // ── Triggers ─────────────────────────────────────────────────────────────

    /** A game finished installing on this device. */
    fun onGameInstalled(context: Context) {
        val ctx = context.applicationContext
        // Registers every installed id, not only the one just installed.
        if (!SessionManager.hasSession()) {
            // No session: leave the flag set; the next sync registers it.
            SharedPreferencesManager.setBoolean(ctx, PENDING_REGISTER_KEY, true)
            return
        }
        registerInstalled(ctx)
    }

    /** A game was uninstalled / deleted from this device (still owns its id). */
    fun onGameDeleted(context: Context, gameId: Int) {
        // Non-positive ids never reach the server. Without a session nothing is queued, so this
        // removal is not retried later.
        if (gameId <= 0) return
        if (!SessionManager.hasSession()) return
        unregister(context.applicationContext, gameId)
    }

    // ── Reconciliation ───────────────────────────────────────────────────────

    /**
     * Full reconciliation. Any outstanding unregister is flushed every time.
     * The register path runs when a register is known pending or the account
     * has never completed a back-fill. The back-fill completion mark is
     * written only for a server-confirmed success.
     */
    fun syncPending(context: Context) {
        val ctx = context.applicationContext
        if (!SessionManager.hasSession()) return
        val googleId = AppSettings.getUser(ctx)?.googleId?.takeIf { it.isNotBlank() }

        // Without a googleId the completion mark can never be written, so the back-fill runs on
        // every sync.
        val needsBackfill = googleId == null ||
            !SharedPreferencesManager.getBoolean(ctx, BACKFILL_KEY_PREFIX + googleId) ||
            SharedPreferencesManager.getBoolean(ctx, PENDING_REGISTER_KEY)
        if (needsBackfill) registerInstalled(ctx)

        // Runs whatever the register outcome. Each call is asynchronous and updates the queue
        // itself when it completes.
        val installed = installedIds(ctx).orEmpty()
        for (id in pendingUnregisters(ctx)) {
            // A game installed again is no longer owed a removal; drop it from the queue.
            if (id in installed) setPendingUnregister(ctx, id, pending = false) else unregister(ctx, id)
        }
    }

    /** Clear the unregister queue on logout. */
    fun onLogout(context: Context) {
        // Only the unregister queue is cleared. The pending-register flag and per-account
        // back-fill marks stay.
        SharedPreferencesManager.remove(context, PENDING_UNREGISTER_KEY)
    }

    // ── Internals ────────────────────────────────────────────────────────────

    /** Installed (`status == 2`) catalog ids, or null if they cannot be read. */
    private fun installedIds(context: Context): List<Int>? =
        runCatching {
            // Drops non-positive ids and duplicates. Any exception yields null rather than
            // propagating.
            GameInstallManager.getGameList(context)
                .filter { it.status == 2 && it.id > 0 }
                .map { it.id }
                .distinct()
        }.onFailure { Log.w(TAG, "could not read the installed games", it) }
            .getOrNull()

    private fun registerInstalled(context: Context) {
        if (!SessionManager.hasSession()) return
        val googleId = AppSettings.getUser(context)?.googleId?.takeIf { it.isNotBlank() }

        // Returning here leaves the pending-register flag as it was, so the next sync tries again.
        val ids = installedIds(context) ?: return // unreadable: retry later
        // Nothing installed counts as a completed back-fill, with no network call.
        if (ids.isEmpty()) {
            SharedPreferencesManager.setBoolean(context, PENDING_REGISTER_KEY, false)
            if (googleId != null) SharedPreferencesManager.setBoolean(context, BACKFILL_KEY_PREFIX + googleId, true)
            return
        }

        // For example, 650 ids become three calls of 300, 300 and 50.
        val chunks = ids.chunked(MAX_IDS_PER_CALL)
        // Shared by all chunk callbacks. Retrofit on Android delivers callbacks on the main
        // thread, so they are updated one at a time.
        var remaining = chunks.size
        var failed = false
        for (chunk in chunks) {
            UserApi.create().addGames(GameIdsBody(chunk)).enqueue(object : Callback<AddGamesResponse?> {
                override fun onResponse(call: Call<AddGamesResponse?>, response: Response<AddGamesResponse?>) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) {
                        Log.w(TAG, "register [${response.code()}] failed")
                        failed = true
                    }
                    finish()
                }

                override fun onFailure(call: Call<AddGamesResponse?>, t: Throwable) {
                    Log.w(TAG, "register network failure", t)
                    failed = true
                    finish()
                }

                // Called exactly once per chunk. Only the last chunk to finish writes the outcome.
                private fun finish() {
                    remaining--
                    if (remaining > 0) return
                    // Every chunk server-confirmed ⇒ nothing owed, and the
                    // back-fill is complete. Any failure leaves the flag set so
                    // the next sync retries.
                    SharedPreferencesManager.setBoolean(context, PENDING_REGISTER_KEY, failed)
                    if (!failed && googleId != null) {
                        SharedPreferencesManager.setBoolean(context, BACKFILL_KEY_PREFIX + googleId, true)
                    }
                }
            })
        }
    }

    private fun unregister(context: Context, gameId: Int) {
        UserApi.create().removeGames(GameIdsBody(listOf(gameId)))
            .enqueue(object : Callback<RemoveGamesResponse?> {
                override fun onResponse(
                    call: Call<RemoveGamesResponse?>,
                    response: Response<RemoveGamesResponse?>
                ) {
                    val body = response.body()
                    val ok = response.isSuccessful && body != null && body.success
                    if (!ok) Log.w(TAG, "unregister $gameId [${response.code()}] failed")
                    // Success removes the id from the queue and failure adds it, so a retried id
                    // leaves once confirmed.
                    setPendingUnregister(context, gameId, pending = !ok)
                }

                override fun onFailure(call: Call<RemoveGamesResponse?>, t: Throwable) {
                    Log.w(TAG, "unregister $gameId network failure", t)
                    setPendingUnregister(context, gameId, pending = true)
                }
            })
    }

    /**
     * A missing key or unparsable pieces give an empty or smaller set. Repeated ids collapse.
     */
    private fun pendingUnregisters(context: Context): Set<Int> =
        SharedPreferencesManager.getString(context, PENDING_UNREGISTER_KEY)
            ?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.toSet()
            ?: emptySet()

    private fun setPendingUnregister(context: Context, gameId: Int, pending: Boolean) {
        val set = pendingUnregisters(context).toMutableSet()
        val changed = if (pending) set.add(gameId) else set.remove(gameId)
        // Skips the write when membership did not change.
        if (!changed) return
        // An empty queue removes the key instead of storing an empty string.
        if (set.isEmpty()) {
            SharedPreferencesManager.remove(context, PENDING_UNREGISTER_KEY)
        } else {
            SharedPreferencesManager.setString(context, PENDING_UNREGISTER_KEY, set.joinToString(","))
        }
    }
}
