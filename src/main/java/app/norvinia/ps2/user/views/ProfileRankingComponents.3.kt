package app.norvinia.ps2.user.views

import android.content.Context
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.Prize
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.dialogs.SeasonPrizesDialogController
import app.norvinia.ps2.user.dialogs.prizeDisplayText
import app.norvinia.ps2.user.dialogs.parsePrizeColor
import java.util.Locale

// Lists the season prizes in a scrolling row, or a placeholder when none exist.
@Composable
fun PrizesMarquee() {
    val prizes = seasonDisplayPrizes(UserMutables.season.value)
    val context: Context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Style.Color.background4)
            .clickable(enabled = prizes.isNotEmpty()) {
                // Never reached for an empty list, because clickable is disabled then and the
                // placeholder opens no dialog.
                SeasonPrizesDialogController.show()
            },
        contentAlignment = Alignment.CenterStart
    ) {
        if (prizes.isEmpty()) {
            Text(
                text = stringResource(R.string.season_prizes_marquee_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                color = Style.Color.textColor3,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        } else {
            // Zero delays and zero spacing make the loop scroll without pause, and Int.MAX_VALUE
            // iterations keep it running for as long as it is shown. The marquee moves only when
            // the row is wider than the box.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .basicMarquee(
                        iterations = Int.MAX_VALUE,
                        repeatDelayMillis = 0,
                        initialDelayMillis = 0,
                        spacing = MarqueeSpacing(0.dp)
                    )
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Items are shown in position order whatever the list order. The bullet goes only
                // between items, so none comes before the first.
                prizes.sortedBy { it.position }.forEachIndexed { index, prize: Prize ->
                    if (index > 0) {
                        Text(
                            text = "   •   ",
                            color = Style.Color.textColor4,
                            fontSize = 12.sp
                        )
                    }

                    val itemText = context.getString(
                        R.string.season_prize_marquee_item,
                        prize.position,
                        prizeDisplayText(context, prize)
                    ).uppercase(Locale.getDefault())

                    // One line per item keeps the row at a single text height inside the 30dp box.
                    Text(
                        text = itemText,
                        color = parsePrizeColor(prize.color),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }

                // Trailing separator: with zero marquee spacing the scrolled copy starts right
                // after the last item, so this bullet keeps the last prize from running into the
                // first.
                Text(
                    text = "   •   ",
                    color = Style.Color.textColor4,
                    fontSize = 12.sp
                )
            }
        }
    }
}
