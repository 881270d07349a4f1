/*
 * Fetches one category's games from the game server one page at a time and appends them to a
 * Compose list shown as a grid. The grid's end-of-list callback and the error view's retry both go
 * through `loadPage`. The `loading` and `hasMore` flags keep a request from starting while one is
 * pending or after the server says there is nothing more. Each response is posted to the main
 * thread before `done` changes the list, the spinners or the page counter.
 */
package app.norvinia.ps2.norvinia

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GamesResponse
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.ErrorLoadGames
import app.norvinia.ps2.norvinia.views.GameList
import app.norvinia.ps2.norvinia.views.GameListController
import app.norvinia.ps2.norvinia.views.NorviniaSurface
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The games of one category (extras "category" id and "categoryName"), page after page. */
class CategoryActivity : ComponentActivity() {
    /**
     * A state list, so each appended page recomposes the grid.
     */
    private val games = mutableStateListOf<Game>()
    private val listController = GameListController()
    private val error = mutableStateOf(false)
    private val main = Handler(Looper.getMainLooper())
    private var categoryId = 0
    /**
     * The next page to ask for. It starts at 1 and moves on only after a successful response.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setupStatusBarColor(this)
        // A missing extra gives id 0, which is still requested.
        categoryId = intent.getIntExtra("category", 0)
        val name = Utils.fixCategoryNames(intent.getStringExtra("categoryName") ?: "")
        // Started before `setContent`, so the center spinner flag is already set when the grid
        // first composes.
        loadPage()
        setContent {
            Scaffold { padding ->
                NorviniaSurface(this, padding) {
                    Column(Modifier.fillMaxSize()) {
                        BackToolbar(this@CategoryActivity)
                        Text(
                            text = name,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = Style.Color.textColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Box(Modifier.fillMaxSize()) {
                            // An error replaces the grid only while it is empty. After a later
                            // page fails, the loaded games stay on screen.
                            if (error.value && games.isEmpty()) ErrorLoadGames { loadPage() }
                            else GameList(games, AppSettings.Mutable.columnSize.coerceAtLeast(1), listController) { loadPage() }
                        }
                    }
                }
            }
        }
    }

    /** Asks the next page of the category, unless one is on its way or there is none left. */
    private fun loadPage() {
        if (loading || !hasMore) return
        loading = true
        error.value = false
        // Page 1 shows the center spinner; later pages show the bottom one.
        if (page == 1) listController.centerLoadingVisible.value = true
        else listController.bottomLoadingVisible.value = true
        ApiInterface.create().getCategoryGames(categoryId, page, Locale.getDefault().language)
            .enqueue(object : Callback<GamesResponse> {
                override fun onResponse(call: Call<GamesResponse>, response: Response<GamesResponse>) {
                    // `body()` is null for non-2xx replies, so HTTP errors take the same path as
                    // network failures.
                    main.post { done(response.body()) }
                }

                override fun onFailure(call: Call<GamesResponse>, t: Throwable) {
                    main.post { done(null) }
                }
            })
    }

    private fun done(body: GamesResponse?) {
        // Both spinners are cleared on every outcome. On failure `page` is unchanged, so a retry
        // asks for the same page again.
        loading = false
        listController.centerLoadingVisible.value = false
        listController.bottomLoadingVisible.value = false
        if (body == null) {
            error.value = true
            return
        }
        games.addAll(body.games)
        // A false `hasMore` from the server stops all later `loadPage` calls for this screen.
        hasMore = body.hasMore
        page++
    }
}
