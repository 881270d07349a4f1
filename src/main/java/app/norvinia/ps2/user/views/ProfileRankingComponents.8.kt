package app.norvinia.ps2.user.views

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.user.MeRank
import app.norvinia.ps2.user.Prize
import app.norvinia.ps2.user.RankingItem
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.dialogs.parsePrizeColor

/** Small yellow tag marking a boosted entry. */
@Composable
private fun BoostTag() {
    Row(
        modifier = Modifier
            .height(16.dp)
            .background(Style.Color.yellow, RoundedCornerShape(8.dp))
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_flahs),
            contentDescription = null,
            tint = Style.Color.darkTextColor,
            modifier = Modifier.size(11.dp),
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = stringResource(R.string.ranking_boost_tag),
            color = Style.Color.darkTextColor,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/** Row showing the signed-in user's own season rank. */
@Composable
private fun MyRankRow(
    me: User?,
    myRank: MeRank?,
    prizes: List<Prize>,
) {
    if (me == null || myRank == null) return
    // An absent rank returns before the save effect runs, so nothing is stored.
    val pos = myRank.rank ?: return
    val context = LocalContext.current
    // Keyed on the position, so the rank is saved once per distinct value rather than on every
    // recomposition.
    LaunchedEffect(pos) { UserService.saveSeasonRank(context, pos) }
    // Reading this state here makes the row recompose when the deadline changes. The
    // elapsedRealtime comparison below runs only at composition, so it does not flip by itself
    // when the clock passes the deadline.
    val deadline = UserMutables.boostDeadlineElapsed.value
    // A blank username falls back to the account name.
    val item = RankingItem(
        position = pos,
        googleId = me.googleId,
        username = me.username?.takeIf { it.isNotBlank() } ?: me.name,
        imageUrl = me.imageUrl,
        sub = me.sub,
        isMember = true,
        playTimeMs = myRank.timeMs,
        isBoosting = deadline != null && deadline > SystemClock.elapsedRealtime(),
    )
    // With no prize at this position, the colour stays null.
    val prize = prizes.find { it.position == pos }
    val color = prize?.let { parsePrizeColor(it.color) }
    Box(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp)) {
        RankingRow(item, color, true)
    }
}
