/*
 * Runs a search page where each change to the text restarts a server query from page 1, and
 * reaching the end of the list asks for the next page. Content passes typed text to search. search
 * either cancels the single call in flight or refuses to start a second one. The callbacks post to
 * the main thread, and done there ignores answers from calls that were replaced, then appends the
 * results. page, hasMore and call are shared by search and done, and both only touch them on the
 * main thread.
 */
package app.norvinia.ps2.norvinia.tabs.controlles

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GamesResponse
import app.norvinia.ps2.norvinia.models.Tab
import app.norvinia.ps2.norvinia.views.GameList
import app.norvinia.ps2.norvinia.views.GameListController
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Search page: a text field and the server's games matching it, page after page. */
class SearchTabController {
    /** Keyboard of this page; the main activity shows it when the Search tab is selected. */
    var inputService: TextInputService? = null

    private val query = mutableStateOf("")
    private val games = mutableStateListOf<Game>()
    private val listController = GameListController()
    /**
     * Posting through this handler makes done run on the main thread, where games and the loading
     * flags are changed, whatever thread the callback uses.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * page is the next page to ask for; call is the request in flight, and null means none, which
     * lets a next-page request start.
     */
    private var page = 1
    private var hasMore = false
    private var call: Call<GamesResponse>? = null

    @Suppress("DEPRECATION")
    @Composable
    fun Content(activity: MainActivityNorvinia) {
        // Taken again on every composition, so the activity always holds this page's current
        // keyboard service.
        inputService = LocalTextInputService.current
        val focusRequester = remember { FocusRequester() }
        val selected = Tab.Search.active.value
        // Runs again only when the tab's active flag changes and asks for focus when it turns
        // true; runCatching keeps a failed focus request from breaking the effect.
        LaunchedEffect(selected) {
            if (selected) runCatching { focusRequester.requestFocus() }
        }
        Column(modifier = Modifier.fillMaxSize()) {
            OutlinedTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    search(reset = true)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(Style.Color.textColor),
                placeholder = { Text(text = Tab.Search.title) }
            )
            // A column size of 0 or less is shown as 1; the end-of-list callback loads more only
            // while the last answer said more exist.
            GameList(games, AppSettings.Mutable.columnSize.coerceAtLeast(1), listController) {
                if (hasMore) search(reset = false)
            }
        }
    }

    /** A new text starts again from page 1 (dropping the request under way); else the next page. */
    private fun search(reset: Boolean) {
        // The running call is cancelled and forgotten, so its late answer cannot mix old results
        // into the new text's list.
        if (reset) {
            call?.cancel()
            call = null
            page = 1
            hasMore = false
            games.clear()
        } else if (call != null) {
            return
        }
        val text = query.value.trim()
        // Blank text after trimming leaves the list empty with no spinner; on reset it was already
        // cleared above.
        if (text.isEmpty()) {
            listController.centerLoadingVisible.value = false
            return
        }
        // The first page shows the centre spinner and later pages the bottom one.
        if (page == 1) listController.centerLoadingVisible.value = true
        else listController.bottomLoadingVisible.value = true
        val c = ApiInterface.create().searchGames(text, page, Locale.getDefault().language)
        call = c
        c.enqueue(object : Callback<GamesResponse> {
            override fun onResponse(call: Call<GamesResponse>, response: Response<GamesResponse>) {
                mainHandler.post { done(c, response.body()) }
            }

            override fun onFailure(call: Call<GamesResponse>, t: Throwable) {
                mainHandler.post { done(c, null) }
            }
        })
    }

    private fun done(c: Call<GamesResponse>, body: GamesResponse?) {
        // A cancelled or replaced call can still report here. For example, after typing "ab" then
        // "abc", the "ab" answer finds call set to the "abc" request and is ignored.
        if (call !== c) return
        call = null
        listController.centerLoadingVisible.value = false
        listController.bottomLoadingVisible.value = false
        // On failure, page and hasMore stay as they were, so for a later page hasMore stays true
        // and the next end-of-list callback asks for the same page again.
        if (body == null) return
        // Results are appended and page moves on: after page 1 arrives, page is 2.
        games.addAll(body.games)
        page++
        hasMore = body.hasMore
    }
}
