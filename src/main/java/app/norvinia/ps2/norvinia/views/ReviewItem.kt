/*
 * Renders one review card and, when asked, its replies under it. For each shown reply, ReviewItem
 * calls itself with isReply true, showReplies false and no onLoadMore, so nesting stops at one
 * level. Taps on the avatar or name go to onUserClick. The delete icon appears only on the user's
 * own reviews and calls onDelete. The "view more replies" link calls onLoadMore.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.lib.RelativeTime
import app.norvinia.ps2.norvinia.models.GameReview
import coil.compose.rememberAsyncImagePainter

/**
 * One review (or reply, [isReply]: no stars, indented): author, stars, time and comment; the
 * user's own one can be removed ([onDelete]). With [showReplies] its shown replies follow, and
 * [onLoadMore] (if any) asks the ones not shown yet.
 */
@Composable
fun ReviewItem(
    review: GameReview,
    onUserClick: (GameReview) -> Unit,
    onDelete: (GameReview) -> Unit,
    isReply: Boolean,
    showReplies: Boolean,
    onLoadMore: (() -> Unit)?,
) {
    // RelativeTime needs the context to build the time text.
    val context = LocalContext.current
    // The start padding comes before clip, so a reply's 24dp indent stays outside its rounded,
    // tinted box; replies also get a different background.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = if (isReply) 24.dp else 0.dp, top = 4.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isReply) Style.Color.background3 else Style.Color.background2)
            .padding(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar loads from imageUrl through coil, and Crop fills the 32dp circle whatever
            // the image's proportions.
            Image(
                painter = rememberAsyncImagePainter(review.imageUrl),
                contentDescription = null,
                modifier = Modifier.size(32.dp).clip(CircleShape).clickable { onUserClick(review) },
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the name column the space left over, which pushes the stars and the
            // delete icon to the row's end.
            Column(Modifier.padding(start = 8.dp).weight(1f)) {
                // The username is shown when present; a null or empty one falls back to name.
                Text(
                    text = review.username?.takeIf { it.isNotEmpty() } ?: review.name,
                    modifier = Modifier.clickable { onUserClick(review) },
                    color = Style.Color.textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(RelativeTime.getRelativeLayout(review.date, context), color = Style.Color.textColor3, fontSize = 10.sp)
            }
            // Replies carry no stars.
            if (!isReply) SmallRatingBar(review.stars, 12.dp)
            if (review.isMine()) {
                Image(
                    painter = painterResource(R.drawable.delete_icon),
                    contentDescription = stringResource(R.string.delete),
                    modifier = Modifier.padding(start = 8.dp).size(18.dp).clickable { onDelete(review) },
                    colorFilter = ColorFilter.tint(Style.Color.primary)
                )
            }
        }
        // A review without text shows neither the gap nor the comment line.
        if (review.comment.isNotEmpty()) {
            Spacer(Modifier.size(4.dp))
            Text(review.comment, color = Style.Color.textColor2, fontSize = 13.sp)
        }
    }
    // Replies are emitted after the card's Column closes, so they sit beside the card in the
    // caller's layout, not inside it.
    if (showReplies) {
        review.shownReplies.forEach { reply ->
            ReviewItem(reply, onUserClick, onDelete, isReply = true, showReplies = false, onLoadMore = null)
        }
        // The link shows only when the server's total exceeds the loaded replies: 5 total with 3
        // shown shows it, and 3 of 3 hides it.
        if (onLoadMore != null && review.totalReplies > review.shownReplies.size) {
            Text(
                text = stringResource(R.string.view_more_replies),
                modifier = Modifier.padding(start = 24.dp, top = 4.dp).clickable { onLoadMore() },
                color = Style.Color.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
