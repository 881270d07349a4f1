package app.norvinia.ps2.norvinia.tabs.controlles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.tabs.HomeTabNativeNew
import app.norvinia.ps2.norvinia.views.GameListController
import coil.ImageLoader

/** The Home page of the main screen (HomeTabNativeNew); a game opened there goes to the OPEN action. */
class HomeTabNativeController {
    /** The native list view of the page; the page draws its list once this is made ([loadView]). */
    var gamesView: View? = null
        private set

    /** Scroll offset past which the native list's scroll-down pill hides. */
    var downVisiblePosition = 0
    val gameListController = GameListController()

    /** Makes [gamesView] once; later calls do nothing. */
    fun loadView(context: Context) {
        if (gamesView == null) gamesView = LayoutInflater.from(context).inflate(R.layout.default_recycle_view, null)
    }

    /** [imageLoader] is the app's coil loader, the one the game cards load their covers with. */
    @Composable
    fun Content(activity: MainActivityNorvinia, imageLoader: ImageLoader) {
        val tab = remember { HomeTabNativeNew() }
        tab.Show(this) { game -> GameActionListener.onGameAction(game, activity, GameAction.OPEN) }
    }

    companion object {
        val padding = 4.dp
    }
}
