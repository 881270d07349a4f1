package app.norvinia.ps2.norvinia.models

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.norvinia.ps2.norvinia.ApiInterface
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call

/**
 * Games of the Home tab: the popular and recommended rows and the paged "recently added" list.
 * The first page and the two rows are requested as soon as the model is created.
 */
class GamesViewModel : ViewModel() {
    class State {
        /** The first page is loading. */
        val loading: MutableState<Boolean> = mutableStateOf(false)
        /** A later page is loading. */
        val loadingMore: MutableState<Boolean> = mutableStateOf(false)
        /** The last page request failed. */
        val error: MutableState<Boolean> = mutableStateOf(false)
    }

    val state = State()
    val popularGames: SnapshotStateList<Game> = mutableStateListOf()
    val recommendedGames: SnapshotStateList<Game> = mutableStateListOf()
    /** Recently added games, page after page. */
    val games: SnapshotStateList<Game> = mutableStateListOf()

    /** Shown while more pages can be loaded. */
    val moreIconVisible: MutableState<Boolean> = mutableStateOf(false)

    /** Page the next [loadGames] asks for; 1 while nothing is loaded. */
    var nextPage = 1
        private set

    private val gamesLoadedState = mutableStateOf(false)
    val gamesLoaded: Boolean
        get() = gamesLoadedState.value

    /** Scroll offset past which the more icon hides. */
    var downVisiblePosition = 0

    private var hasMore = true
    private var pageLoading = false
    private var morePending = false
    private var extraLoading = false
    private var extraPending = false

    init {
        loadGames()
    }

    /** Loads the next page; after an error on the first page this is the retry (of the two rows too). */
    fun loadGames() {
        if (pageLoading || !hasMore) return
        pageLoading = true
        val first = nextPage == 1
        if (first) state.loading.value = true else state.loadingMore.value = true
        if (first) loadExtraList(again = true)
        state.error.value = false
        val page = nextPage
        viewModelScope.launch {
            val body = fetch { ApiInterface.create().getGames(page, language()) }
            state.loading.value = false
            state.loadingMore.value = false
            pageLoading = false
            if (body == null) {
                morePending = false
                state.error.value = true
                return@launch
            }
            games.addAll(body.games)
            gamesLoadedState.value = true
            nextPage = page + 1
            hasMore = body.hasMore
            moreIconVisible.value = hasMore
            if (morePending) {
                morePending = false
                loadGames()
            }
        }
    }

    /** Loads the next page now, or right after the page that is loading. */
    fun loadMoreGames() {
        if (pageLoading) morePending = true else loadGames()
    }

    /** Fills the popular and recommended rows; [again] (a reload) asks once more after a load in progress. */
    fun loadExtraList(again: Boolean = false) {
        if (extraLoading) { extraPending = extraPending || again; return }
        extraLoading = true
        viewModelScope.launch {
            val lang = language()
            val popular = fetch { ApiInterface.create().getPopularGames(lang) }
            val recommended = fetch { ApiInterface.create().getRecommendedGames(lang) }
            popular?.let { popularGames.clear(); popularGames.addAll(it.games) }
            recommended?.let { recommendedGames.clear(); recommendedGames.addAll(it.games) }
            extraLoading = false
            if (extraPending) {
                extraPending = false
                loadExtraList()
            }
        }
    }

    private fun language() = Locale.getDefault().language

    private suspend fun <T> fetch(call: () -> Call<T>): T? = withContext(Dispatchers.IO) {
        try {
            call().execute().takeIf { it.isSuccessful }?.body()
        } catch (e: Exception) {
            null
        }
    }
}
