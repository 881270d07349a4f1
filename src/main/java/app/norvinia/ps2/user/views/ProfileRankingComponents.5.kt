package app.norvinia.ps2.user.views

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.dialogs.PrizeGiftCard
import kotlinx.coroutines.delay

// Displays the next season's title, its start countdown or start date,
// the eligible player count and the prize list.
@Composable
internal fun NextSeasonInfo() {
    val context = LocalContext.current
    val seasonState = UserMutables.season.value
    val upcoming = seasonState?.nextSeason
    // A missing season state and a missing next season both show the same message and stop here.
    if (upcoming == null) {
        Text(
            text = stringResource(R.string.season_none_active),
            color = Style.Color.textColor3,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.season_next_title),
            color = Style.Color.textColor4,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = upcoming.title,
            color = Style.Color.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // The start is held on the elapsedRealtime clock, which is monotonic, so changing the
        // device's wall clock does not shift the countdown.
        val startElapsed = UserMutables.nextSeasonStartElapsed.value
        if (startElapsed != null) {
            // Keyed on startElapsed so a new start time replaces the old countdown. The value is
            // computed up front so the first frame shows the right time before the effect runs.
            val remainingMs = remember(startElapsed) {
                mutableStateOf(startElapsed - SystemClock.elapsedRealtime())
            }
            // The loop recomputes the time left from the clock each tick instead of counting down,
            // so a late or skipped delay never makes it drift. It stops once the value reaches
            // zero or below. The effect restarts when startElapsed changes and is cancelled when
            // this leaves composition.
            LaunchedEffect(startElapsed) {
                while (true) {
                    remainingMs.value = startElapsed - SystemClock.elapsedRealtime()
                    if (remainingMs.value <= 0L) break
                    delay(1000)
                }
            }
            Text(
                text = stringResource(
                    R.string.season_starts_in,
                    formatSeasonRemaining(context, remainingMs.value)
                ),
                color = Style.Color.yellow,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        } else {
            // If the server date cannot be formatted, no start line is shown at all.
            formatServerDateTime(context, upcoming.startAt)?.let { dateLabel ->
                Text(
                    text = stringResource(R.string.season_starts_in, dateLabel),
                    color = Style.Color.yellow,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // A count of zero or less hides the eligibility line.
        if (upcoming.eligiblePlayers > 0) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.season_eligible_players, upcoming.eligiblePlayers) +
                    " " +
                    stringResource(R.string.season_how_it_works),
                color = Style.Color.textColor3,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
        if (upcoming.prizes.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.season_prizes_section_title),
                    color = Style.Color.textColor4,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Prizes sorted by position, two per row.
                val sorted = upcoming.prizes.sortedBy { it.position }
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    sorted.chunked(2).forEach { rowPrizes ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowPrizes.forEach { prize ->
                                PrizeGiftCard(prize, Modifier.weight(1f))
                            }
                            // With an odd prize count the last row holds one card, so this
                            // weighted spacer takes the empty half and keeps that card the same
                            // width as the others. For example, 3 prizes give rows of 2 and 1.
                            if (rowPrizes.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
