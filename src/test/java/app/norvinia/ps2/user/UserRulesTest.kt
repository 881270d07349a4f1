/*
 * Checks rules of the user code without any screen: which usernames pass, how server error codes
 * become messages, how an expired session is dropped, how pending play time is sent in capped
 * parts and held back on a 429, how installed games reach the server in batches, and how a serial
 * is read from an ISO image. The object state these calls touch lives for the whole JVM, so init
 * resets it for each test and tearDown clears the server's retry delay, the session and the game
 * list. Work that finishes on other threads is awaited with UserTestKit.until, which polls while
 * pumping the main looper.
 */
package app.norvinia.ps2.user

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.start.StandInServers
import app.norvinia.ps2.user.mygames.IsoSerial
import app.norvinia.ps2.user.playtime.PlaytimeSender
import app.norvinia.ps2.user.playtime.PlaytimeStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserRulesTest {
    init { UserTestKit.reset() }
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so each use reads the current server object.
     */
    private val server get() = StandInServers.user
    /**
     * One hour in milliseconds.
     */
    private val H = 3_600_000L

    @After fun tearDown() {
        // Without this, a later test would still get 429 answers from the server.
        server.playtimeRetryAfterMs = 0
        UserTestKit.cleanup(ctx)
        GameInstallManager.gameList.clear()
    }

    @Test fun usernameValidation() {
        // The cases bound the length to 3 through 25 characters; "123" fails while "1a2" passes,
        // so a name of digits alone is refused.
        listOf("abc", "a_b.c-1", "x".repeat(25), "1a2").forEach { assertTrue(it, UserService.isValidUsername(it)) }
        listOf("ab", "x".repeat(26), "123", "a b c", "ana!", "").forEach { assertFalse(it, UserService.isValidUsername(it)) }
        // server codes map to their messages; without a code a 401 means the session is gone
        assertEquals(ctx.getString(R.string.username_error_taken), UserService.usernameErrorMessage(ctx, 409, """{"code":4}"""))
        assertEquals(ctx.getString(R.string.username_error_invalid), UserService.usernameErrorMessage(ctx, 400, """{"code":3}"""))
        // A 401 with an empty body maps to the session message.
        assertEquals(ctx.getString(R.string.username_error_session), UserService.usernameErrorMessage(ctx, 401, ""))
    }

    // A 401 on a call made with an expired session drops the session and the logged-in state.
    @Test fun sessionExpiryClearsUser() {
        SessionManager.load(ctx); UserTestKit.login(ctx)
        server.expireSessions()
        UserService.refreshUnreadNotifications(ctx)
        // The session is dropped asynchronously, hence the wait.
        UserTestKit.until { !UserMutables.isLogged.value }
        assertNull(SessionManager.token)
        // Reloading from storage also gives null, so the session left storage and not only memory.
        SessionManager.load(ctx); assertNull(SessionManager.token)
    }

    // Pending play time is sent capped to 23 h per send (the rest stays), a 429 keeps it and waits as told.
    @Test fun playtimeCappedAndRetriedOn429() {
        SessionManager.load(ctx); UserTestKit.login(ctx)
        val me = UserTestKit.myId(); val before = server.seasonTime(me)
        // 30 hours pending, above the 23-hour cap.
        PlaytimeStore.update(ctx) { it.pendingMs = 30 * H }
        PlaytimeSender.trySendPending(ctx)
        // One send takes 23 h, leaving 30 − 23 = 7 h pending.
        UserTestKit.until { PlaytimeStore.update(ctx) { it.pendingMs } == 7 * H }
        assertEquals(before + 23 * H, server.seasonTime(me))

        // The server now answers 429 and asks for a 60-second wait.
        server.playtimeRetryAfterMs = 60_000
        // Clearing notBefore lets the next call try a send at once.
        PlaytimeStore.update(ctx) { it.notBefore = 0 }
        PlaytimeSender.trySendPending(ctx)
        // A notBefore more than 30 s ahead shows that the 60-second wait was stored.
        UserTestKit.until { PlaytimeStore.update(ctx) { it.notBefore > SystemClock.elapsedRealtime() + 30_000 } }
        assertEquals(7 * H, PlaytimeStore.update(ctx) { it.pendingMs })
        // notBefore is still ahead, so the final total stays at 23 + 7 h only if this call sent
        // nothing.
        PlaytimeSender.trySendPending(ctx) // still waiting: nothing sent
        server.playtimeRetryAfterMs = 0
        PlaytimeStore.update(ctx) { it.notBefore = 0 }
        PlaytimeSender.trySendPending(ctx)
        UserTestKit.until { PlaytimeStore.update(ctx) { it.pendingMs } == 0L }
        // 23 h from the first send plus the 7 h left makes 30 h.
        assertEquals(before + 30 * H, server.seasonTime(me))
    }

    // 650 installed games reach the server in calls of at most 300 (it refuses more); a deletion is removed.
    @Test fun gamesSyncBatchesAndRemovals() {
        SessionManager.load(ctx); UserTestKit.login(ctx)
        GameInstallManager.getGameList(ctx); GameInstallManager.gameList.clear()
        (1000 until 1650).forEach { GameInstallManager.gameList.add(GameManager(id = it, title = "G$it").apply { status = 2 }) }
        GameInstallManager.gameList.add(GameManager(id = 2000, title = "not installed"))
        val me = UserTestKit.myId()
        GamesSync.onGameInstalled(ctx)
        UserTestKit.until { (1000 until 1650).all { it in server.games(me) } }
        assertFalse(2000 in server.games(me))
        GamesSync.onGameDeleted(ctx, 1000)
        UserTestKit.until { 1000 !in server.games(me) }
        // A removal still owed from a failed call is dropped, not sent, once its game is installed again.
        SharedPreferencesManager.setString(ctx, "games_sync_pending_unregister", "1001")
        GamesSync.syncPending(ctx)
        UserTestKit.until { SharedPreferencesManager.getString(ctx, "games_sync_pending_unregister") == null }
        assertTrue(1001 in server.games(me))
    }

    @Test fun isoSerial() {
        val dir = File(ctx.cacheDir, "iso")
        // The default boot "SLUS_123.45" is read back as "SLUS-12345", and "SCES_500.03" as
        // "SCES-50003".
        assertEquals("SLUS-12345", IsoSerial.read(UserTestKit.iso(File(dir, "a.iso"))))
        assertEquals("SCES-50003", IsoSerial.read(UserTestKit.iso(File(dir, "b.iso"), "SCES_500.03")))
        // An all-zero image of 40 sectors has no volume descriptor, and a 100-byte file is shorter
        // than one sector; both give null.
        assertNull(IsoSerial.read(File(dir, "c.iso").apply { writeBytes(ByteArray(40 * 2048)) }))
        assertNull(IsoSerial.read(File(dir, "short.iso").apply { writeBytes(ByteArray(100)) }))
    }
}
