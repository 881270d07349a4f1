/*
 * Shows the favourite games of the installed list as a grid, or a centred message when there are
 * none. Content reads GameInstallManager.gameList and each game's favorite flag during
 * composition. The favorite getter also reads a counter state shared by all games, so a favourite
 * change on any game recomposes this page. Each cell draws its cover through a GamesTab instance.
 * A tap goes to GameActionListener with the OPEN action, so the listener set by the main activity
 * decides what opening does.
 */
package app.norvinia.ps2.norvinia.tabs.controlles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.tabs.GamesTab

/** Favorites page: the installed games marked as favourite; a tap opens the game. */
class FavoritesTabController {
    @Composable
    fun Content() {
        // remember keeps one GamesTab across recompositions; here it is used only to draw cover
        // images.
        val tab = remember { GamesTab() }
        // The filter runs again on each recomposition, and reading favorite subscribes to the
        // shared favourite counter. For example, three installed games with one marked favourite
        // give a one-cell grid.
        val favorites = GameInstallManager.gameList.filter { it.favorite }
        // An empty result, whether from no installed games or from none being marked, shows the
        // message instead of an empty grid.
        if (favorites.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = stringResource(R.string.no_favorites_games_yet),
                    modifier = Modifier.width(200.dp).align(Alignment.Center),
                    color = Style.Color.textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // Returning early leaves the grid out of this composition; the next recomposition
            // checks the list again.
            return
        }
        // columnSize is forced to at least 1 because GridCells.Fixed needs a positive count, so a
        // stored 0 gives one column.
        LazyVerticalGrid(
            columns = GridCells.Fixed(AppSettings.Mutable.columnSize.coerceAtLeast(1)),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(4.dp)
        ) {
            // Cells are keyed by game id so they keep their state when favourites are added or
            // removed. The lazy grid rejects duplicate keys, so ids must be unique within the
            // list.
            items(favorites, key = { it.id }) { game ->
                Column(
                    modifier = Modifier
                        .padding(4.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Style.Color.background2)
                        .clickable {
                            // The tap passes the main activity's static reference rather than a
                            // local context.
                            GameActionListener.onGameAction(
                                game, MainActivityNorvinia.mainActivity, GameAction.OPEN
                            )
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // ParseImage gets a square slot with 6dp rounding: aspectRatio(1f) after
                    // fillMaxWidth makes the height equal the cell's width.
                    tab.ParseImage(
                        Modifier
                            .padding(5.dp)
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(6.dp)),
                        game = game
                    )
                    // Titles longer than two lines are cut off at maxLines.
                    Text(
                        text = game.title,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                        color = Style.Color.textColor,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
