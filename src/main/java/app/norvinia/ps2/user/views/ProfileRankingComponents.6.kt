package app.norvinia.ps2.user.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.dialogs.parsePrizeColor
import kotlinx.coroutines.delay

// Ranking tab: season countdown, prize marquee, ranking list and the user's own rank row.
@Composable
fun RankingTab() {
    val ctx = LocalContext.current
    val season = UserMutables.season.value
    val ranking = season?.season?.ranking ?: emptyList()
    val user = UserMutables.user.value
    // On a duplicate position, associate keeps the last prize.
    val prizesMap = remember(season) {
        (season?.prizes ?: emptyList()).associate { it.position to parsePrizeColor(it.color) }
    }
    // Refresh the season every 30 seconds while the tab is shown
    LaunchedEffect(Unit) {
        // The first fetch waits 30 s, and the loop stops when the tab leaves composition because
        // delay is cancellable.
        while (true) { delay(30_000); UserService.fetchSeason(ctx) }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Spacer(Modifier.height(8.dp))
        // Contador de temporada + premios marquee
        if (season?.season != null) {
            Box(Modifier.height(14.dp), contentAlignment = Alignment.Center) {
                SeasonRemainingText()
            }
        }
        Spacer(Modifier.height(6.dp))
        PrizesMarquee()
        Spacer(Modifier.height(4.dp))
        when {
            // The spinner shows only before any season arrives, so later refreshes keep the old
            // list on screen.
            UserMutables.seasonLoading.value && season == null -> Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                Alignment.Center
            ) { Box(Modifier.size(52.dp)) { LoadingAnimation() } }

            ranking.isEmpty() -> Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(), Alignment.Center
            ) {
                // A null season means none is running, so the next-season info replaces the
                // waiting text.
                if (season?.season != null)
                    Text(
                        stringResource(R.string.season_ranking_waiting_players),
                        Modifier.padding(horizontal = 24.dp),
                        Style.Color.textColor3,
                        13.sp,
                        textAlign = TextAlign.Center
                    )
                else NextSeasonInfo()
            }

            else -> LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
            ) {
                // Keys must be unique in a LazyColumn, so two entries with the same googleId would
                // throw; keying by id also keeps each row's state across refreshes.
                items(ranking.size, key = { ranking[it].googleId }) { i ->
                    RankingTabItem(ranking, prizesMap, i)
                }
                item { RankingTabFooter() }
            }
        }
        // The row sits outside the list so it stays visible while scrolling.
        MyRankRow(user, season?.me, season?.prizes ?: emptyList())
    }
}
