/*
 * Checks two view-model rules under Robolectric against the StandInServers game service. First,
 * GameManager reports status, progress and favorite changes to its listeners until they are
 * removed. Second, GamesViewModel loads pages in order, stops after the last one, and recovers
 * after a failed first page. The init block starts the servers for every test instance. Tests set
 * StandInServers.game.failing to force errors, and tearDown clears it so the flag does not carry
 * into the next test. The local await polls while draining the main looper, because the view
 * model's results are delivered there.
 */
package app.norvinia.ps2.main

import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.models.GamesViewModel
import app.norvinia.ps2.start.StandInServers
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Rules the main screen rests on: game status listeners and the Home tab's page loading. */
@RunWith(RobolectricTestRunner::class)
class MainRulesTest {
    init {
        StandInServers.start()
    }

    @After
    fun tearDown() {
        StandInServers.game.failing = false
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so posted callbacks run.
     * Once the deadline passes, check throws IllegalStateException with "timed out".
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun gameManagerTellsListenersUntilRemoved() {
        val events = mutableListOf<String>()
        val listener = GameManager.Listener({ events += "status $it" }, { events += "fav $it" }, { events += "progress $it" })
        // A game read back from the stored list (Gson, no constructor) takes listeners too.
        val game = Gson().fromJson("""{"id":7,"title":"T","status":2}""", GameManager::class.java)
        assertEquals(2, game.status)
        game.addListener(listener)
        game.status = 5
        game.progress = 42f
        game.isFavorite = true
        assertTrue(game.favorite)
        game.removeListener(listener)
        game.status = 2
        // Events follow the order the setters ran: status, then progress, then favorite. The
        // status change made after removeListener adds nothing to the list.
        assertEquals(listOf("status 5", "progress 42.0", "fav true"), events)
        assertEquals(2, game.status)
    }

    @Test
    fun gamesViewModelLoadsPagesInTurnAndStopsAtTheEnd() {
        val model = GamesViewModel()
        assertTrue(model.state.loading.value)
        model.loadMoreGames() // asked while page 1 loads: queued, then page 2 follows
        // nextPage reaching 3 means pages 1 and 2 have both landed. The ids come back newest
        // first: 106 to 103 from page 1, then 102 and 101.
        await { model.nextPage == 3 && !model.state.loadingMore.value }
        assertEquals(listOf(106, 105, 104, 103, 102, 101), model.games.map { it.id })
        assertFalse(model.moreIconVisible.value)
        // With the more icon hidden, the model treats the list as complete, so loadGames sets
        // neither loading flag.
        model.loadGames() // no more pages: nothing is asked
        assertFalse(model.state.loading.value || model.state.loadingMore.value)
        await { model.popularGames.isNotEmpty() && model.recommendedGames.isNotEmpty() }
        assertEquals(listOf(102, 104, 101), model.popularGames.map { it.id })
    }

    @Test
    fun gamesViewModelShowsErrorAndRetriesTheFirstPage() {
        StandInServers.game.failing = true
        val model = GamesViewModel()
        await { !model.state.loading.value }
        assertTrue(model.state.error.value)
        // A failed first page leaves nextPage at 1, so the next loadGames asks for page 1 again.
        assertEquals(1, model.nextPage)
        assertTrue(model.games.isEmpty() && !model.gamesLoaded)
        StandInServers.game.failing = false
        model.loadGames()
        // The error flag drops as soon as loadGames starts, before any reply arrives.
        assertFalse(model.state.error.value)
        await { model.gamesLoaded && !model.state.loading.value }
        assertFalse(model.state.error.value)
        assertEquals(listOf(106, 105, 104, 103), model.games.map { it.id })
        // One page of four has loaded, so nextPage is 2 and the more icon shows again.
        assertEquals(2, model.nextPage)
        assertTrue(model.moreIconVisible.value)
    }
}
