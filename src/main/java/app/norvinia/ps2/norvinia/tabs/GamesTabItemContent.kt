/*
 * Draws one cell of the games grid for the entry at a given index of GameInstallManager.gameList.
 * The cell's body depends on the game's numeric status. Status 2 shows a clickable cover, 7 shows
 * an empty box, and any other value shows a progress bar over a smaller cover with a status
 * caption. Status, progress and favorite states are created per cell, refreshed from the model on
 * every recomposition, and pushed by a GameManager listener while the cell is composed. The first
 * measured cell sets the shared gameBoxWidth, which also sets the cover height for every cell
 * built from this instance.
 */
package app.norvinia.ps2.norvinia.tabs

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.dialogs.DeleteGame
import app.norvinia.ps2.norvinia.dialogs.ReviewGameDialogController
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.tabs.controlles.GamesTabController

/**
 * One instance serves every cell, so gameBoxWidth is one state that all cells read and the first
 * measured cell writes.
 */
class GamesTabItemContent(
	val controller : GamesTabController,
	val density : Density,
	val gameBoxWidth : MutableState<Dp>,
	val openGame : (GameManager) -> Unit,
	val tab : GamesTab,
	val context : Context
)
{
	/**
	 * As an operator extension on LazyGridItemScope, it is called as invoke(index) inside a lazy
	 * grid item. The size check only skips an empty list, so index must still be inside gameList.
	 */
	@Composable
	operator fun LazyGridItemScope.invoke(index : Int)
	{
		if (GameInstallManager.gameList.size >= 1)
		{
			val game = GameInstallManager .gameList[index]
			// The saveable states are stored on the game object itself, so the listener below and
			// any other reader of game.statusMutable use this cell's state.
			game.progressMutable = rememberSaveable { mutableStateOf(game.progress) }
			game.statusMutable = rememberSaveable { mutableStateOf(game.status) }
			game.favoriteMutable = rememberSaveable { mutableStateOf(game.favorite) }
			
			// Progress, status and favourite are overwritten from the model on each recomposition,
			// so a restored saved value never outlives the live one.
			game .progressMutable.value = game.progress
			game .statusMutable.value = game.status
			game .favoriteMutable.value = game.favorite
			// Statuses the when does not list, such as 1, keep the default "waiting" text. The
			// caption is drawn only in the progress branch, so it never appears for status 2 or 7.
			var statusTxt = stringResource(R.string.waiting)
			
			when (game.statusMutable.value)
			{
				4 -> {
					statusTxt = stringResource(R.string.error_to_add)
				}
				3 -> {
					statusTxt = stringResource(R.string.error_download)
				}
				5 -> {
					statusTxt = stringResource(R.string.downloading)
				}
				6 -> {
					statusTxt = stringResource(R.string.adding)
				}
				0 -> {
					statusTxt = stringResource(R.string.waiting)
				}
				else -> {
				
				}
			}
			
			// Keyed on game.id, so a new listener is built when a grid slot is reused for a
			// different game. Its lambdas write into the states, which triggers recomposition.
			val listener = remember(game.id) {
				
				GameManager.Listener(
					onStatusListener = {
						game .statusMutable.value = it
					},
					onFavoriteListener = {
						game .favoriteMutable.value = it
					},
					onProgressListener = {
						game .progressMutable.value = it
					}
				)
			}
			// Uses the same key as the listener. The listener is registered on entry and removed
			// when the cell leaves composition or its id changes, so no listener stays on a game
			// after its cell is gone.
			DisposableEffect(game.id) {
				game.addListener(listener)
				onDispose {
					game.removeListener(listener)
				}
			}

			Box(modifier = Modifier
				.padding(controller.padding)
				.fillMaxWidth()
				.clip(RoundedCornerShape(5.dp))
				.background(Style.Color.background2))
			{
				Column (modifier = Modifier
					.fillMaxWidth()
					.onSizeChanged {
						// Only the first measurement is stored, so later width changes are
						// ignored. For example, a 360 px width at density 2.0 becomes 180.dp.
						if (gameBoxWidth.value == 0.dp)
						{
							with(density) {
								gameBoxWidth.value = it.width.toDp()
							}
						}
					})
				{
					Box(modifier = Modifier
						.fillMaxWidth()
						.height(gameBoxWidth.value))
					{
						if (game.statusMutable.value == 2)
						{
							Column(
								horizontalAlignment = Alignment.CenterHorizontally
							) {
								tab .ParseImage(modifier = Modifier
									.padding(5.dp)
									.fillMaxSize()
									.clip(RoundedCornerShape(6.dp))
									.clickable {
										openGame(game)
									}, game = game)
							}
						}
						else if (game.statusMutable.value == 7)
						{
							Column (horizontalAlignment = Alignment.CenterHorizontally) {
								Box(modifier = Modifier
									.background(Style.Color.background2)
									.padding(5.dp)
									.fillMaxSize()
									.clip(RoundedCornerShape(6.dp)))
							}
						}
						else
						{
							Column(horizontalAlignment = Alignment.CenterHorizontally) {
								Box()
								{
									// The factory builds the view once through
									// controller.getProgress. Update runs again whenever
									// progressMutable changes, and toInt drops any fraction before
									// setProgress.
									AndroidView(
										factory = {
											controller.getProgress(it)
										},
										modifier = Modifier
											.padding(top = 7.dp, bottom = 3.dp)
											.width(gameBoxWidth.value - 26.dp),
										update = { view ->
											view.setProgress(game.progressMutable.value.toInt())
										}
									)
									// The cover here is 4/9 of the cell width, for example 80.dp
									// for a 180.dp cell, and it is centered over the progress bar.
									tab.ParseImage(
										Modifier
											.size(gameBoxWidth.value / 9 * 4)
											.clip(RoundedCornerShape(8.dp))
											.align(Alignment.Center), game = game
									)
								}
								// weight(1f) gives the caption whatever column height is left
								// below the progress box.
								Box(modifier = Modifier.fillMaxSize().weight(1f)) {
									Text(
										text = statusTxt,
										modifier = Modifier
											.align(Alignment.TopCenter),
										color = Style.Color.textColor, fontSize = 11.sp
									)
								}
							}
						}
					}
					
					Row (
						modifier = Modifier
							.padding(horizontal = 6.dp)
							.fillMaxWidth()
							.height(22.dp),
						verticalAlignment = Alignment.CenterVertically,
						horizontalArrangement = Arrangement.SpaceBetween
					) {
						// Installed games show the favorite toggle. Every other status shows the
						// percent text in its place.
						if (game.statusMutable.value == 2)
						{
							if (game.favoriteMutable.value)
							{
								Image(painter = painterResource(R.drawable.favorite_full_icon),
									contentDescription = stringResource(R.string.unfavorite_desc),
									modifier = Modifier
										.size(18.dp)
										.clickable {
											// Both icons call favoriteGame, but only this
											// unfavorite path also reports GameAction.UNFAVORITE
											// through GameActionListener.
											GameInstallManager.favoriteGame(
												context,
												game
											)
											
											GameActionListener.onGameAction(
												game, MainActivityNorvinia.mainActivity,
												GameAction.UNFAVORITE
											)
										},
									colorFilter = ColorFilter.tint(Style.Color.primary))
							}
							else//not favorite
							{
								Image(painter = painterResource(R.drawable.favorite_outline_icon),
									contentDescription = stringResource(R.string.favorite_desc),
									modifier = Modifier
										.size(18.dp)
										.clickable {
											GameInstallManager.favoriteGame(
												context,
												game
											)
										},
									colorFilter = ColorFilter.tint(Style.Color.primary))
							}
						}
						else
						{
							// The percent sign is appended to whatever Utils.formatProgress
							// returns.
							val percentText = Utils .formatProgress(game.progressMutable.value) + "%"
							Text (text = percentText,
								color = Style.Color.primary, fontWeight = FontWeight.Bold)
						}
						
						// Rate: opens the review dialog hosted by the Games tab (installed games only)
						if (game.statusMutable.value == 2)
							Image(painter = painterResource(R.drawable.star_icon),
								contentDescription = stringResource(R.string.rate_this_game),
								modifier = Modifier
									.size(18.dp)
									.clickable { ReviewGameDialogController.show(game.id) },
								colorFilter = ColorFilter.tint(Style.Color.primary))

						// The delete icon is shown for every status.
						Image(painter = painterResource(R.drawable.delete_icon),
							contentDescription = stringResource(R.string.delete),
							modifier = Modifier
								.size(18.dp)
								.clickable {
									// The game is stored in DeleteGame before the dialog is made
									// visible, so the dialog already has its target when it
									// appears.
									DeleteGame.setGame(game)
									MainActivityNorvinia.deleteDialogManager.setVisibility(true)
								},
							colorFilter = ColorFilter.tint(Style.Color.primary))
					}
					
					Box(modifier = Modifier
						.fillMaxWidth()
						.height(38.dp)
						.padding(bottom = 5.dp)
						.clickable {
							// Clicking the title bar opens the game only when it is installed, the
							// same condition that makes the cover clickable.
							if (game.statusMutable.value == 2)
								openGame(game)
						})
					{
						// At most two lines of the title fit inside the fixed 38.dp bar.
						Text(
							text = game.title,
							modifier = Modifier
								.padding(horizontal = 4.dp, vertical = 2.dp)
								.align(Alignment.Center),
							color = Style.Color.textColor, fontSize = 12.sp, textAlign = TextAlign.Center,
							maxLines = 2
						)
					}
				}
			}
		}
	}
}
