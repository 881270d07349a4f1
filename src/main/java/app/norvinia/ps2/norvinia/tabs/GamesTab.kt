/*
 * Renders the games tab. When GameInstallManager.gameList is empty, it shows a centred bold "no
 * games" message. Otherwise it fills the screen with either a Compose lazy grid or a view-based
 * recycler list, chosen by controller.isNative. Each grid cell is drawn by GamesTabItemContent,
 * which receives this GamesTab instance, the shared offset state, the density and the context.
 * ParseImage draws a game's icon: it crops the game's logo into iconPath the first time that file
 * is missing, then loads the file asynchronously. ReviewGameDialog is composed after the tab
 * content in both branches.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.rememberAsyncImagePainter
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.NewDownloadSystem
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.dialogs.ReviewGameDialog
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.tabs.controlles.GamesTabController
import java.io.File

class GamesTab {
    @Composable
    fun Show(
        controller: GamesTabController,
        openGame: (GameManager) -> Unit
    ) {
        val context = LocalContext.current
        val density = LocalDensity.current
        // Remembered across recompositions and starting at 0.dp. The same state object is passed
        // to every grid item, so a change made by one item is seen by all of them.
        val offset = remember {
            mutableStateOf(0.dp)
        }
        if (GameInstallManager.gameList.size == 0) {
            Box(
                modifier = Modifier
                    .fillMaxSize()

            ) {
                Box(
                    Modifier.width(200.dp)
                        .align(Alignment.Center)
                ) {
                    Text(
                        text = stringResource(R.string.no_games_yet),
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Style.Color.textColor,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                val canDownload = NewDownloadSystem.canDownloadGameNow(context).first
                    if (!controller.isNative) {
                        // The column count comes from AppSettings.Mutable.columnSize. Items are
                        // keyed by game id, so Compose ties each cell's state to its game rather
                        // than its position when the list changes. Ids must be unique, because
                        // LazyVerticalGrid throws on duplicate keys.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(AppSettings.Mutable.columnSize),
                            modifier = Modifier
                                .fillMaxSize(),
                            state = controller.gridState,
                            contentPadding = PaddingValues(controller.padding),
                            content = {
                                items(GameInstallManager.gameList.size, key = { GameInstallManager.gameList[it].id }) { index ->
                                    with(GamesTabItemContent(
                                        controller,
                                        density,
                                        offset,
                                        openGame,
                                        this@GamesTab,
                                        context
                                    )) { invoke(index) }
                                }
                            }
                        )
                    } else {
                        // There is no update block, so the factory runs only when the view is
                        // first created. Later recompositions keep the same recycler view and the
                        // openGame callback captured at that point.
                        AndroidView(
                            // the recycler view is built with the composition's context
                            factory = {
                                controller.loadRecycleView(context) {
                                    openGame(it)
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
            }
        }
        // Composed with no arguments after whichever branch ran, so it is part of the tab whether
        // or not any games exist.
        ReviewGameDialog(
        )
    }



    @Composable
    fun ParseImage(modifier: Modifier = Modifier, game: GameManager) {
        val file = File(game.iconPath)
        // The icon is cropped from game.logo into iconPath once, when no file is there yet; the
        // image shows the file when the crop is done.
        val ready = remember(game.iconPath) { mutableStateOf(file.exists()) }
        // The effect is keyed on iconPath and is entered only while the icon is not ready. Setting
        // ready to true removes it from composition. The failure callback does nothing, so after a
        // failed crop ready stays false and no image shows until iconPath changes or ParseImage
        // re-enters composition.
        if (!ready.value) LaunchedEffect(game.iconPath) {
            Utils.cropGameIcon(
                MainActivityNorvinia.mainActivity,
                game.logo, game.iconPath, { ready.value = true }, {})
        }
        Box(
            modifier = modifier
        ) {
            // While the crop is pending, the painter gets null and draws nothing. Once ready, Coil
            // loads the cropped file, and ContentScale.Crop scales it to cover the whole box,
            // cutting off any overflow.
            Image(
                painter = rememberAsyncImagePainter(if (ready.value) file else null),
                contentDescription = stringResource(R.string.game_image),
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }

}
