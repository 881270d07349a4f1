package app.norvinia.ps2.user.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.lib.RelativeTime
import app.norvinia.ps2.norvinia.views.RatingBar2
import app.norvinia.ps2.user.UserReview
import coil.compose.rememberAsyncImagePainter

// Draws one user review, with its game logo or placeholder, game title, rating, comment and time.

@Composable
private fun UserReviewItem(review: UserReview, onClick: () -> Unit = {}) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Modifier order matters here. The top padding comes before the background, so it acts as a
    // gap above the card. The clip comes before clickable, so the touch ripple keeps the rounded
    // corners. The last padding is the inner padding.
    Box(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Style.Color.background22)
            .clickable { onClick() }
            .padding(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // A blank logo, or the text "null" in any letter case, gets the placeholder box
            // instead of an image request.
            if (review.gameLogo.isNotBlank() && !review.gameLogo.equals("null", true)) {
                val pic = rememberAsyncImagePainter(review.gameLogo)

                Image(
                    painter = pic,
                    contentDescription = null,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder uses the same 44dp size and corner radius as the logo, so the
                // text column lines up either way.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Style.Color.background3)
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank title falls back to a string built from gameId. The 1f weight and
                    // single ellipsized line keep the rating bar visible on the right.
                    Text(
                        if (review.gameTitle.isBlank()) ctx.getString(
                            R.string.profile_game_number,
                            review.gameId
                        ) else review.gameTitle,
                        modifier = Modifier.weight(1f),
                        color = Style.Color.textColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    RatingBar2(review.stars, 16.dp)
                }
                // An empty comment adds no row, but a comment of only spaces is still drawn.
                if (review.comment.isNotEmpty()) {
                    Text(
                        review.comment,
                        color = Style.Color.textColor2,
                        fontSize = 14.sp
                    )
                }

                // The relative-time text is trimmed of surrounding whitespace before display.
                Text(
                    RelativeTime.getRelativeLayout(review.date,ctx).trim(),
                    color = Style.Color.adsTextColor,
                    fontSize = 11.sp
                )
            }
        }
    }
}
