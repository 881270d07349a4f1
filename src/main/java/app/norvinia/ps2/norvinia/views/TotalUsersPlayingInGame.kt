/*
 * Renders a small badge showing how many users are currently playing a given game, using the count
 * stored in OnlineUsersCount.playingByGame under that game id. Two variants are offered: a compact
 * fixed-size pill, and a full-width strip that adds a text label after the number. Both read the
 * map each time they compose and keep no state of their own. Both emit nothing when the count is
 * absent or not positive.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.OnlineUsersCount
import app.norvinia.ps2.norvinia.Style

/**
 * Compact variant: a 38 by 18 dp pill on the primary color, with the icon and number tinted in the
 * background color so they read as cut-outs.
 */
@Composable
fun TotalUsersPlayingInGame(gameId: Int) {
    // A game missing from the map counts as 0, so it takes the early return and no empty badge
    // occupies layout space.
    val playing = OnlineUsersCount.playingByGame[gameId] ?: 0
    if (playing <= 0) return

    // One height value drives both the pill and the icon: the icon slot is 18 - 1 = 17 dp square,
    // and its 2 dp start padding is taken from inside that slot.
    val height = 18
    Box(
        Modifier
            .width(38.dp)
            .height(height.dp)
            .background(Style.Color.primary, RoundedCornerShape(6.dp))
        ,
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
            ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painterResource(R.drawable.game_icon),
                contentDescription = stringResource(R.string.delete),
                Modifier
                    .size((height - 1).dp)
                    .padding(
                        start = 2.dp
                    )
                ,
                colorFilter = ColorFilter.tint(
                    Style.Color.background
                )
            )

            // weight(1F) gives the number whatever width the icon leaves in the 38 dp pill, about
            // 21 dp, and the number is centered there. The 3.4 dp end padding nudges it slightly
            // left.
            Box(modifier = Modifier
                .fillMaxHeight()
                .weight(1F)
                ,
                    contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = playing.toString(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(end = 3.4.dp)
                    ,
                    color = Style.Color.background,
                    fontSize = 10.2.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Wide variant: fills the parent's width below a 5 dp top gap, on background4, with the icon and
 * count tinted primary and a label after them.
 */
@Composable
fun TotalUsersPlayingInGameBigger(gameId: Int) {
    val playing = OnlineUsersCount.playingByGame[gameId] ?: 0
    if (playing <= 0) return
    // Here the icon slot equals the full 20 dp strip height, and its 4 dp start padding comes out
    // of that slot.
    val height = 20
    Box(
        Modifier
            .padding(top = 5.dp)
            .fillMaxWidth()
            .height(height.dp)
            .background(Style.Color.background4, RoundedCornerShape(6.dp))
        ,
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
            ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painterResource(R.drawable.game_icon),
                contentDescription = stringResource(R.string.delete),
                Modifier
                    .size((height).dp)
                    .padding(
                        start = 4.dp
                    )
                ,
                colorFilter = ColorFilter.tint(
                    Style.Color.primary
                )
            )
            // The row uses no weights, so icon, count and label pack from the start with 3 dp
            // gaps, and any remaining width stays empty.
            Spacer(Modifier.size(3.dp))
            Text(
                text = playing.toString(),
                modifier = Modifier
                    .padding(end = 3.4.dp)
                ,
                color = Style.Color.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.size(3.dp))
            // The label sits after the count in textColor3, at 12 sp against the count's 13 sp.
            Text(
                text = stringResource(R.string.playing_now),
                modifier = Modifier
                    .padding(end = 3.4.dp)
                ,
                color = Style.Color.textColor3,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
