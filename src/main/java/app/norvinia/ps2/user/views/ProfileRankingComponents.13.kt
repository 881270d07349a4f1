package app.norvinia.ps2.user.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.UserGame
import coil.compose.rememberAsyncImagePainter

internal fun readGamesTabState(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Assigning the value makes composables that read this state recompose.
 */
internal fun writeGamesTabState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only the game's id is passed on, not the whole item.
 */
private fun gameSelected(onSelect: (Int) -> Unit, game: UserGame) {

    onSelect(game.gameId)
}

@Composable
private fun UserGameItem(game: UserGame, onClick: () -> Unit = {}) {
    val context = LocalContext.current
    val logo = game.logo
    // Modifier order matters here. The top padding sits outside the clip and the click area, so
    // the gap between rows cannot be tapped. The inner 12dp padding sits inside them.
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Style.Color.background22)
            .clickable { onClick() }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank logo or the literal "null" shows a plain placeholder box
        if (logo.isNotBlank() && !logo.equals("null", true)) {
            // The painter is remembered against this logo, so recomposing with the same logo does
            // not restart the load.
            val painter = rememberAsyncImagePainter(
                model = logo,
            )
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder uses the same 64dp size and 12dp corners as the image, so rows line
            // up whether or not a logo loads.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Style.Color.background3)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title is kept to one line and ellipsized, so long names do not change the row
            // height.
            Text(
                text = game.title,
                color = Style.Color.textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Only a positive play time shows the time line and its 3dp spacer. Zero or negative
            // leaves just the title.
            if (game.timeMs > 0) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = stringResource(
                        R.string.profile_game_time_played,
                        formatPlayed(context, game.timeMs),
                    ),
                    color = Style.Color.textColor3,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
