package app.norvinia.ps2.user.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.RankingItem

// The ranking row: a tappable, optionally bordered strip with rank, avatar, name,
// online state, plan badge and time.
@Composable
fun RankingRow(item: RankingItem, rankColor: Color? = null, highlighted: Boolean = false, onClick: (() -> Unit)? = null) {
    // This is read here because formatRankTime needs a Context, and composition locals are only
    // readable inside a composable.
    val context = LocalContext.current
    // Clip comes before border, click and background so the ripple and fill follow the rounded
    // corners. The vertical padding sits outside the clip and acts as the gap between rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(if (rankColor != null) Modifier.border(2.dp, rankColor, RoundedCornerShape(12.dp)) else Modifier)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .background(if (highlighted) Style.Color.background3 else Style.Color.background22)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(8.dp))
        // Without a rank colour there is no border, and the number falls back to the primary
        // colour.
        Text(
            "${item.position}",
            color = rankColor ?: Style.Color.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(12.dp))
        InitialAvatar(item.username, item.imageUrl, 32.dp)
        Spacer(Modifier.width(12.dp))

        // The weight takes whatever width the fixed pieces leave, which pushes the ensign and time
        // to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted name is ellipsized first, so the boost tag stays visible beside
                // long names. A blank name shows a dash.
                Text(
                    item.username.ifBlank { "—" },
                    modifier = Modifier.weight(1f),
                    color = Style.Color.white,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (item.boosted) {
                    Spacer(Modifier.width(6.dp))
                    BoostTag()
                }
            }
            if (item.online) {
                Text(
                    stringResource(R.string.ranking_online),
                    color = Style.Color.green,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Ensign (BoostTag already drawn inline next to the name above).
        ensignForSub(item.sub)?.let {
            PlanEnsign.Show(it, 24.dp)
            Spacer(Modifier.width(6.dp))
        }
        // The time gets a fraction of the width left to it rather than a fixed size, with the text
        // aligned to the end.
        Text(
            formatRankTime(context, item.timeMs),
            modifier = Modifier.fillMaxWidth(0.23f),
            color = Style.Color.textColor3,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.width(5.dp))
    }
}
