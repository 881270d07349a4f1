package app.norvinia.ps2.norvinia.dialogs

import android.content.Context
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
         * Held in the companion object, so one selected game is shared by every caller and stays
         * set until the next setGame call; set it before making the dialog visible.
         */
        private var game: GameManager? = null
        fun setGame(gameManager: GameManager) {
            game = gameManager
        }

        @Composable
        fun ShowDialog(dialogManager: DialogManager, context: Context) {
            // Nothing is composed while the dialog is hidden, so the backdrop only blocks input
            // while visible.
            if (dialogManager.visibility.value)
                // Full-screen backdrop; a tap on it hides the dialog through dialogManager.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Style.Color.backgroundDialog)
                        .clickable { dialogManager.setVisibility(false) },
                    contentAlignment = Alignment.TopStart
                ) {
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
                            // If setGame was never called, game is null and the Kotlin template
                            // prints the word "null" after the prompt instead of a title.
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

                            // With two fixed columns, the three items fill one full row and a
                            // second row holding one item.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                            ) {

                                // The index is ignored, so all three cells get the same
                                // dialogManager and context.
                                items(3){
                                    DeleteGameItem(dialogManager, context)
                                }
                            }
                        }
                    }

                }
        }
    }

}
