package app.norvinia.ps2.norvinia.tabs.controlles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.tabs.GamesTab
import kotlinx.coroutines.launch

/** The Games page ("my games"): the installed and downloading games; a game opened there goes to the OPEN action. */
class GamesTabController {
    /** The Compose grid is used; true would show the native list view ([loadRecycleView]). */
    var isNative = false
    var padding = 4.dp

    /** Scroll state of the grid, kept here so [scrollToTop] reaches it. */
    val gridState = LazyGridState()

    @Composable
    fun Content() {
        val tab = remember { GamesTab() }
        tab.Show(this) { game ->
            GameActionListener.onGameAction(game, MainActivityNorvinia.mainActivity, GameAction.OPEN)
        }
    }

    /** Scrolls the grid back to its first game. */
    fun scrollToTop() {
        MainActivityNorvinia.composableScope.launch { gridState.scrollToItem(0) }
    }

    fun loadRecycleView(context: Context, openGame: (GameManager) -> Unit): View =
        LayoutInflater.from(context).inflate(R.layout.default_recycle_view_2, null)

    /** Horizontal progress bar (0-100) of a downloading game's cell. */
    fun getProgress(context: Context): ProgressBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
}
