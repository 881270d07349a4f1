/*
 * Shows a modal confirmation dialog for removing an installed game and carries out the option the
 * user taps. The game comes from a companion field, so setGame must run before the dialog is
 * shown: both the dialog text and every button read that shared field. ShowDialog lays out the
 * card and three buttons. Each button click in DeleteGameItem hides the dialog and, for the two
 * delete options, calls deleteFiles. After deleting, it either shows a toast or fetches the
 * catalogue record through downloadAgain to start a fresh download.
 */
package app.norvinia.ps2.norvinia.dialogs

import android.app.Activity
import android.content.Context
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.models.Game
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.widget.Toast
import androidx.compose.foundation.layout.height
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.NewDownloadSystem
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.user.GamesSync
import com.pelreno.lemuroid.app.norvinia.FetchDownloader
import java.io.File
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.DialogManager
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.GameManager

class DeleteGame {

    companion object{
        /**
         * Shared by the dialog text and the button clicks and read only at click time, so the game
         * set most recently before a click is the one removed.
         */
        private var game: GameManager? = null
        fun setGame(gameManager: GameManager) {
            game = gameManager
        }

        @Composable
        fun ShowDialog(dialogManager: DialogManager, context: Context) {
            // Visibility comes from the DialogManager's state, so once any click calls
            // setVisibility(false) the whole dialog drops out on the next recomposition.
            if (dialogManager.visibility.value)
                // Full-screen scrim: a tap on it closes the dialog without deleting anything.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Style.Color.backgroundDialog)
                        .clickable { dialogManager.setVisibility(false) },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The card is 80% of the screen width, centred inside the scrim.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.8f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Style.Color.background3)
                            .align(Alignment.Center)
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(R.string.delete_game),
                                style = TextStyle(
                                    color = Style.Color.textColor,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )

                            Spacer(Modifier.size(6.dp))
                            Text(
                                text = "${stringResource(R.string.wish_delete_game)} ${game?.title}",
                                style = TextStyle(
                                    color = Style.Color.textColor,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                textAlign = TextAlign.Center
                            )

                            Spacer(Modifier.size(6.dp))

                            // With two fixed columns the three buttons form a row of cancel and
                            // delete, and a second row holding only the redownload button on the
                            // left.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                            ) {

                                // Cancel, delete, and delete then download again.
                                items(3){ index ->
                                    DeleteGameItem(dialogManager, context, index)
                                }
                            }
                        }
                    }

                }
        }

        /** Button [index] of the dialog: 0 cancel, 1 delete, 2 delete and download again. */
        @Composable
        fun DeleteGameItem(dialogManager: DialogManager, context: Context, index: Int) {
            // Any index other than 0 or 1 falls to the else branch, so it gets the redownload
            // label, matching the click handling below.
            val text = stringResource(
                when (index) {
                    0 -> R.string.cancel_uppercase
                    1 -> R.string.delete_uppercase
                    else -> R.string.redownload
                }
            )
            Box(
                modifier = Modifier
                    .padding(3.dp)
                    .fillMaxWidth()
                    .height(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (index == 0) Style.Color.background4 else Style.Color.primary)
                    .clickable {
                        // Hiding comes first, so cancel and a click with no game set both still
                        // close the dialog.
                        dialogManager.setVisibility(false)
                        // With no game set, nothing is deleted or downloaded.
                        val target = game ?: return@clickable
                        if (index == 0) return@clickable
                        deleteFiles(context, target)
                        // Index 2 deletes the local copy before asking for the catalogue record.
                        // It shows no toast of its own and reports only if that request fails.
                        if (index == 2) {
                            downloadAgain(dialogManager.activity, target.id)
                        } else {
                            Toast.makeText(context, context.getString(R.string.deleted_game), Toast.LENGTH_SHORT).show()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text,
                    style = TextStyle(
                        color = if (index == 0) Style.Color.textColor else Style.Color.darkTextColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }

        /** Downloads game [id] again, from its catalogue record (the installed one names the image). */
        private fun downloadAgain(activity: Activity, id: Int) {
            // The request passes the device's language code, for example "en", and enqueue returns
            // at once; the result arrives later in one of the two callbacks.
            ApiInterface.create().getGame(id, Locale.getDefault().language).enqueue(object : Callback<Game> {
                override fun onResponse(call: Call<Game>, response: Response<Game>) {
                    // Retrofit calls onResponse for HTTP error statuses too, with a null body.
                    // That case stops here silently, and only transport failures reach onFailure.
                    val game = response.body() ?: return
                    // runOnUiThread keeps starting the download and showing toasts on the main
                    // thread, whatever thread the callback runs on.
                    activity.runOnUiThread { NewDownloadSystem.startDownloadPlay(activity, game.getGameManager()) }
                }

                override fun onFailure(call: Call<Game>, t: Throwable) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, activity.getString(R.string.could_not_load_game), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        /**
         * Stops the game's download, removes its files from the games folder and its entry from
         * the device's games.
         */
        fun deleteFiles(context: Context, game: GameManager) {
            // A downloadId of 0 means no download to cancel. The field is reset to 0 at the end,
            // so a repeat call skips the cancel.
            if (game.downloadId != 0) FetchDownloader.cancelDownload(game.downloadId)
            game.notificationController?.dismissNotification()
            Utils.dismissGameNotification(context, game.id)
            // The image lives under filesDir/games by its gameFileName. File.delete returns false
            // instead of throwing when the file is absent, and the result is not checked.
            File(File(context.filesDir, "games"), game.gameFileName).delete()
            // An empty iconPath means no icon file was stored, so there is nothing to delete.
            if (game.iconPath.isNotEmpty()) File(game.iconPath).delete()
            // The local install record is removed after the files, and the sync is told the id
            // afterwards.
            GameInstallManager.removeGame(context, game)
            GamesSync.onGameDeleted(context, game.id)
            game.downloadId = 0
        }
    }

}
