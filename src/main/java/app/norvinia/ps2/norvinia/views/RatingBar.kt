/*
 * Draws star ratings from a double. RatingBar picks a full, half or empty drawable for each of
 * five positions and, when given a change callback, lets taps set a whole-star value.
 * SmallRatingBar is the read-only form with a size chosen by the caller.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style

/**
 * Five stars showing [initialValue] (0-5, halves drawn as half stars). With [onChangeValue] the bar
 * is editable: a tap on the n-th star sets n and reports it.
 */
@Composable
fun RatingBar(
    modifier: Modifier = Modifier,
    initialValue: Double = 0.0,
    starSize: Dp = 12.dp,
    onChangeValue: ((Number) -> Unit)? = null
) {
    // Keyed on initialValue, so a new value from the caller replaces a tapped one, while a tap
    // otherwise persists across recompositions.
    val value = remember(initialValue) { mutableDoubleStateOf(initialValue) }
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        for (i in 1..5) {
            val v = value.doubleValue
            // For 3.5, stars 1 to 3 pass v >= i, star 4 passes v >= 3.5 and is drawn half, and
            // star 5 is empty.
            val res = when {
                v >= i -> R.drawable.star_full
                v >= i - 0.5 -> R.drawable.half_star
                else -> R.drawable.star
            }
            var m = Modifier.size(starSize)
            // A tap sets a whole number of stars, so editing can never produce a half star.
            if (onChangeValue != null) m = m.clickable {
                value.doubleValue = i.toDouble()
                onChangeValue(i)
            }
            // Empty stars are tinted with the muted text colour, and full and half stars yellow.
            Image(
                painter = painterResource(res),
                contentDescription = null,
                modifier = m,
                colorFilter = ColorFilter.tint(if (res == R.drawable.star) Style.Color.textColor4 else Style.Color.yellow)
            )
        }
    }
}

/** Small read-only star bar (game cards, reviews). */
@Composable
fun SmallRatingBar(rating: Number, size: Dp, modifier: Modifier = Modifier) {
    RatingBar(modifier = modifier, initialValue = rating.toDouble(), starSize = size)
}
