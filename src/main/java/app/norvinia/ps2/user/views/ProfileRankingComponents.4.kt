package app.norvinia.ps2.user.views

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.UserMutables
import kotlinx.coroutines.delay

@Composable
fun SeasonRemainingText(
    fontSize: TextUnit = 12.sp,
    color: Color = Style.Color.textColor3,
) {
    val context = LocalContext.current
    // With no deadline set, nothing is drawn. The deadline shares SystemClock.elapsedRealtime's
    // time base, so changing the wall clock doesn't shift the countdown.
    val deadline = UserMutables.seasonDeadlineElapsed.value ?: return
    // Keyed on deadline, so a new deadline starts a fresh value instead of keeping the old
    // countdown.
    val remaining = remember(deadline) {
        mutableStateOf(deadline - SystemClock.elapsedRealtime())
    }
    // Refresh the remaining time once a second until the deadline passes.
    LaunchedEffect(deadline) {
        while (true) {
            remaining.value = deadline - SystemClock.elapsedRealtime()
            // The last value written may be zero or negative, and it stays on screen.
            if (remaining.value <= 0L) break
            delay(1000)
        }
    }
    val s = formatSeasonRemaining(context, remaining.value)
    Text(
        text = stringResource(R.string.season_ends_in, s),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
