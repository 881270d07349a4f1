/*
 * Renders a clickable game card in Compose: an async-loaded logo with a views and rating strip
 * laid over its top edge, followed by a fixed-height title bar. GameItem3 builds its colors, shape
 * and modifiers inside remember blocks keyed on the inputs they depend on. It passes the card's
 * background, a secondary color and the shared shape down to StatsOverlay so the strip matches the
 * card. Ad entries skip the card body and hand their content to AdsController, and clicks open
 * details only for non-ad games. roundViews turns the raw view count into the short label shown in
 * the strip.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Context

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AdsController
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Game

import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest

import java.util.Locale

@Composable
fun GameItem3(game: Game, padding: Dp, isOdd: Boolean = false, width: Dp? = null, height: Dp? = null, infoHeight:Dp = 36.dp) {
    val context = LocalContext.current

    // isOdd swaps the two palette colors so neighbouring cards contrast, and the secondary color
    // fills the inner boxes of the stats strip.
    val backgroundColor = remember(isOdd) { if (isOdd) Style.Color.background4 else Style.Color.background2 }
    val secondaryColor = remember(isOdd) { if (isOdd) Style.Color.background2 else Style.Color.background }
    val shape = remember { RoundedCornerShape(4.dp)}
    // The strip height scales with the card's inner width, which is width minus padding on both
    // sides. For example, width 120.dp with padding 4.dp gives (120 - 8) * 0.2698863636 ≈ 30.2.dp.
    // With no width the value stays null and StatsOverlay falls back to its own aspect ratio.
    val barHeight = remember(width, padding) {
        width?.let { (it -padding*2) * .2698863636f}
    }
    val containerModifier = remember(width, padding, backgroundColor) {
        val m = if(width!=null) {
            Modifier.width(width)
        } else {
            Modifier.fillMaxWidth()
        }
        // Padding comes before clip and background, so the rounded colored area sits inside the
        // padding and the gap around it stays uncolored.
        m.padding(padding).clip(shape).background(backgroundColor)
    }

    // Keyed only on the logo, so the same request object is reused across recompositions until the
    // logo changes.
    val imageRequest = remember(game.logo) {
        ImageRequest.Builder(context)
            .data(game.logo)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build()
    }
    // Without an explicit height the image area uses a 0.6875 width-to-height ratio, so a 100.dp
    // wide card gets about 145.5.dp of image height.
    val imageModifier = remember(height) {
            val modifier = Modifier.fillMaxWidth()
            (if (height != null) {
                modifier.height(height)
            } else {
                modifier.aspectRatio(.6875f)
            })
        }
    val secondBarModifier = remember(infoHeight) { Modifier.fillMaxWidth().height(infoHeight) }
    // The click handler is attached to ad cards too, but the check inside makes it do nothing for
    // them.
    Box(modifier = containerModifier.clickable{
        if(!game.isAds) {
            openGameDetails(game,context)
        }}) {
            if (game.isAds) {
                AdsController.ShowInGamesNativeAd(context, game.id.toString())
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = imageModifier) {
                        // Fit scales the whole logo to stay visible, leaving empty space in the
                        // box when its proportions differ from the image's.
                        val painter = rememberAsyncImagePainter(imageRequest, contentScale = ContentScale.Fit)
                        Image(
                            painter = painter,
                            contentDescription = null,
                            modifier = Modifier.matchParentSize(),
                            contentScale = ContentScale.Fit
                        )
                        // Composed after the Image in the same Box with default alignment, so the
                        // strip is drawn on top of the image at its top-start corner.
                        StatsOverlay(
                            views = game.views,
                            rating = game.rating,
                            backgroundColor = backgroundColor,
                            barColor = secondaryColor,
                            shape = shape,
                            height = barHeight
                        )
                    }
                    // Game title with controlled height
                    Box(
                        modifier = secondBarModifier,
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = game.title,
                            color = Style.Color.textColor,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            modifier = Modifier.padding(horizontal = 4.dp)
                        )
                    }
                }
            }
        }
}

@Composable
private fun StatsOverlay(
    views: Int,
    rating: Double,
    backgroundColor: Color,
    barColor: Color,
    shape: Shape,
    height: Dp? = null
) {
    val context: Context = LocalContext.current
    // Each text is recomputed only when its own input changes.
    val viewsText = remember(views) { roundViews(views) }
    // Remembered with no key, so the string is read from resources once for this composable
    // instance.
    val noReviewsText = remember { context.getString(R.string.no_reviews) }
    // Locale.US forces a dot as the decimal separator whatever the device locale is, so 3.76
    // becomes "3.8". A rating of zero or below yields null, and the label then shows the
    // no-reviews text.
    val ratingValueText = remember(rating) {
        if (rating > 0.0) {
            String.format(Locale.US, "%.1f", rating)
        } else {
            null
        }
    }

    val modifier = remember(height, backgroundColor) {
        Modifier.fillMaxWidth().then(if(height != null) {
            Modifier.height(height)
        } else {
            // The fallback ratio applies when the caller gives no width: a 100.dp wide strip gets
            // about 27.dp of height.
            Modifier.aspectRatio(3.7052631f)
        }).background(backgroundColor)
    }
    // The left box takes 30% of the Row's width; the right box takes whatever is left.
    val leftBoxModifier = remember(shape, barColor) { Modifier.fillMaxWidth(.3f).fillMaxHeight().clip(shape).background(barColor) }
    val rightBoxModifier =  remember(shape, barColor) {Modifier
        .fillMaxHeight()
        .clip(shape)
        .background(barColor)}
    Box(modifier = modifier) {
        Row(modifier = Modifier.fillMaxSize().padding(4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = leftBoxModifier,
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        painter = painterResource(id = R.drawable.eye_icon),
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = Style.Color.textColor
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = viewsText,
                        color = Style.Color.textColor,
                        fontSize = 8.sp
                    )
                }
            }
            Spacer(modifier = Modifier.width(4.dp))
            // weight is only available in RowScope, so it is combined here rather than stored in
            // the remembered modifier. It fills the space left after the left box and the 4.dp
            // spacer.
            Box(
                modifier = Modifier.weight(1f).then(rightBoxModifier),
                contentAlignment = Alignment.Center
            ) {
                // Stars with the rating value or a "no reviews" label below
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SmallRatingBar(rating, 12.dp, Modifier.padding(end = 2.dp))
                    Text(
                        text = ratingValueText ?: noReviewsText,
                        color = Style.Color.yellow,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Counts below 1000 are rounded down to a multiple of 50, and larger ones to whole thousands, both
 * with a "+" prefix. For example, 37 gives "+0", 480 gives "+450", 1999 gives "+1k" and 25300
 * gives "+25k".
 */
fun roundViews(views: Int): String {
    return if (views < 1000) {
        "+" +(views / 50) * 50
    } else {
        "+" +(views / 1000) + "k"
    }
}
