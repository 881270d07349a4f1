/*
 * Renders one game card in two Compose variants that take up the same space: an ad slot or a card
 * with cover image, a stats bar of views and rating, and a title. Both take a Game, an outer
 * padding and a highlighted flag, and use the flag to pick two background tones: one for the card
 * and one for the stat chips inside it. Tapping a non-ad card passes the game and the current
 * Context to openGameDetails, and taps on ad cards do nothing. GameItem2 remembers its colors and
 * shape, loads the cover with AsyncImage, pins the stats bar to the image bottom and rounds the
 * rating to one decimal.
 */
package app.norvinia.ps2.norvinia.views

import android.util.Log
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
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AdsController
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Game
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter

/**
 * Card whose stats bar sits at the top-left of the cover image, because its Box gives no
 * alignment. It shows the rating both as a SmallRatingBar and as the raw Double text.
 */
@Composable
fun GameItem(game: Game, padding: Dp, highlighted: Boolean = false) {
    val context = LocalContext.current

    // Highlighting moves both tones one step: the card takes background4 instead of background2,
    // and the chips take background2 instead of background. The chips therefore keep contrasting
    // with the card in both states.
    val background2 = if (highlighted) Style.Color.background4 else Style.Color.background2
    val background = if (highlighted) Style.Color.background2 else Style.Color.background

    // Runs on every recomposition of this card, not once per item.
    Log.d("GameItem", "GameItem: ${game.id}")
    var modi: Modifier = Modifier
    // Padding is applied before clip and background, so the padding stays outside the rounded,
    // colored area and is not part of the tap target.
    modi = modi.padding(padding)
    modi = modi
        .clip(RoundedCornerShape(5.dp))
        .background(background2)

    // Clickable comes after clip, so the press ripple follows the 5dp rounded corners.
    modi = modi.clickable {
        // The ad branch is empty, so a tap on an ad card has no effect at this level.
        if (game.isAds) {
        } else {
            openGameDetails(game, context)
        }
    }

    Box(modifier = modi) {
        // Ad cards copy the card's layout with empty placeholder boxes, then lay the ad over them.
        // This makes an ad cell exactly as large as a game cell.
        if (game.isAds) {
            Box(modifier = Modifier) {
                Column(modifier = Modifier) {
                    // aspectRatio is width divided by height, so 0.6875 makes this box taller than
                    // wide. For example, a 110dp wide card gets a 160dp tall image area, the same
                    // as the cover box below.
                    Box(modifier = Modifier.aspectRatio(0.6875f).fillMaxWidth()) {}
                    Box(modifier = Modifier.fillMaxWidth().height(36.dp)) {}
                }
                // matchParentSize takes its size from the placeholders above without adding to it,
                // so the ad fills the card's area and cannot make the card bigger. The "0"
                // argument is passed through unchanged.
                Box(modifier = Modifier.matchParentSize()) {
                    AdsController.ShowInGamesNativeAd(LocalContext.current, "0")
                }
            }
        } else {
             // The cover box and the 36dp title box stack vertically. The stats bar lives inside
             // the cover box and overlaps the image.
             Column(
                 modifier = Modifier.fillMaxWidth()
             ) {
                 // 1. The Main Game Image
                 Box(
                     modifier = Modifier
                         .aspectRatio(0.6875f)
                         .fillMaxWidth()
                 ) {
                     // The image is fitted without cropping, so covers with another shape leave
                     // empty bands of background2 inside the 0.6875 box.
                     Image(
                         painter = rememberAsyncImagePainter(game.logo),
                         contentDescription = null,
                         modifier = Modifier.fillMaxSize(),
                         contentScale = ContentScale.Fit
                     )

                     // 2. The Stats Bar
                     Box(
                         modifier = Modifier
                             .aspectRatio(3.7052631f)
                             .fillMaxWidth() // Grows to fill the width
                             .background(background2)
                     ) {
                         // The views chip takes 30% of the row width, a 4dp spacer follows, and
                         // the rating chip takes the rest by weight. For example, with a 110dp
                         // card the 4dp padding leaves 102dp, so views is about 30.6dp and rating
                         // about 67.4dp.
                         Row(
                             modifier = Modifier
                                 .fillMaxWidth()
                                 .padding(4.dp), // Padding helps spacing
                             horizontalArrangement = Arrangement.Start,
                             verticalAlignment = Alignment.Top
                         ) {
                             // --- VIEWS ---
                             Box(
                                 modifier = Modifier
                                     .fillMaxWidth(0.30f)
                                     .clip(RoundedCornerShape(5.dp))
                                     .background(background)
                             ) {
                                 // The icon row sits above the count text. The count Box uses
                                 // fillMaxHeight to take whatever height the chip has left.
                                 Column(
                                 ) {
                                     // A full-width Box lets the 12dp icon be centered
                                     // horizontally inside the narrow chip.
                                     Box(
                                         modifier = Modifier
                                             .fillMaxWidth()
                                     ) {

                                         // The tint recolors the drawable with textColor, so the
                                         // icon matches the labels in both highlight states.
                                         Image(
                                             painter = painterResource(R.drawable.eye_icon),
                                             contentDescription = context.getString(R.string.icon),
                                             modifier = Modifier
                                                 .align(Alignment.Center)
                                                 .size(12.dp)
                                                 .padding(top = 1.dp),
                                             alignment = Alignment.Center,
                                             colorFilter = ColorFilter.tint(Style.Color.textColor)
                                         )
                                     }

                                     // The -1.5dp offset only shifts the drawing upward. It leaves
                                     // layout unchanged, so the count sits slightly closer to the
                                     // icon without changing the chip size.
                                     Box(
                                         modifier = Modifier
                                             .fillMaxWidth()
                                             .fillMaxHeight()
                                             .offset(y = (-1.5).dp)
                                     ) {
                                         // The view count is shown unformatted, so large numbers
                                         // keep all their digits and, with maxLines 1, can be
                                         // clipped in the narrow chip.
                                         Text(
                                             text = game.views.toString(),
                                             modifier = Modifier.padding(bottom = 0.dp).align(Alignment.Center),
                                             color = Style.Color.textColor,
                                             fontSize = 8.sp,
                                             textAlign = TextAlign.Center,
                                             maxLines = 1,
                                         )
                                     }
                                 }
                             }

                             // A fixed 4dp gap. It has no weight, so the rating chip's weight only
                             // shares the width left after the views chip and this gap.
                             Box(
                                 modifier = Modifier.size(4.dp)
                             )
                             // --- RATING ---
                             Box(
                                 modifier = Modifier
                                     .weight(1f)
                                     .clip(RoundedCornerShape(5.dp))
                                     .background(background)
                             ) {
                                 // Same structure as the views chip: a centered graphic on top and
                                 // a text line filling the remaining height.
                                 Column(
                                 ) {
                                     // contentAlignment centers the bar horizontally within the
                                     // chip's width.
                                     Box(
                                         contentAlignment = Alignment.Center,
                                         modifier = Modifier
                                             .fillMaxWidth()
                                     ) {
                                         // A 10dp item size keeps the bar inside the short stats
                                         // bar. The bar is shown even when rating is 0.0.
                                         SmallRatingBar(
                                             rating = game.rating,
                                             size = 10.dp,
                                             modifier = Modifier
                                                 .padding(top = 1.dp),
                                         )
                                     }

                                     // fillMaxHeight lets the label take the chip's leftover
                                     // height, so align(Center) centers it vertically in that
                                     // space.
                                     Box(
                                         modifier = Modifier
                                             .fillMaxWidth()
                                             .fillMaxHeight(),

                                      ) {
                                         // Only an exact 0.0 counts as unrated. Any other value,
                                         // including a negative one, goes to the numeric branch.
                                         if (game.rating == 0.0) {
                                             Text(
                                                 text = context.getString(R.string.no_reviews),
                                                 modifier = Modifier.padding(bottom = 3.dp).align(Alignment.Center),
                                                 color = Style.Color.textColor,
                                                 fontSize = 8.sp,
                                                 textAlign = TextAlign.Center,
                                                 maxLines = 1,
                                             )
                                         } else {
                                             // Double.toString prints the value unrounded, so 4.0
                                             // shows as "4.0" and 3.666 as "3.666".
                                             Text(
                                                 text = game.rating.toString(),
                                                 modifier = Modifier.padding(bottom = 3.dp).align(Alignment.Center),
                                                 color = Style.Color.textColor,
                                                 fontSize = 8.sp,
                                                 textAlign = TextAlign.Center,
                                                 maxLines = 1,
                                             )
                                         }
                                     }
                                 }
                             }
                         }
                     }
                 }
                 // A fixed 36dp height keeps every card the same height whether the title takes
                 // one or two lines.
                 Box(
                     modifier = Modifier
                         .fillMaxWidth()
                         .height(36.dp)

                 ) {
                     // With maxLines 2 and no overflow setting, text past the second line is
                     // clipped without an ellipsis.
                     Text(
                         modifier = Modifier
                             .padding(horizontal = 4.dp, vertical = 2.dp)
                             .align(Alignment.Center),
                         text = game.title,
                         color = Style.Color.textColor,
                         fontSize = 12.sp,
                         textAlign = TextAlign.Center,
                         maxLines = 2,
                     )
                 }
             }
         }
    }
}

/**
 * Card with the same sizes and color rules as GameItem. Its stats bar is pinned to the bottom of
 * the cover, and the rating appears only as formatted text.
 */
@Composable
fun GameItem2(game: Game, padding: Dp, highlighted: Boolean = false) {

    val context = LocalContext.current

    // Keyed on highlighted, so each color is recomputed only when the flag changes.
    val background2 = remember(highlighted) { if (highlighted) Style.Color.background4 else Style.Color.background2 }
    val background = remember(highlighted) { if (highlighted) Style.Color.background2 else Style.Color.background }

    // Reuse shape instance
    val shape = remember { RoundedCornerShape(5.dp) }

    // The same order as GameItem: padding outside, then the rounded clip, the background, and a
    // clickable whose ripple follows the shape.
    Box(
        modifier = Modifier
            .padding(padding)
            .clip(shape)
            .background(background2)
            .clickable {
                // Only non-ad cards react to a tap. Ad cards consume the tap without any action
                // here.
                if (!game.isAds) {
                    openGameDetails(game, context)
                }
            }
    ) {
        // Ad cards are sized by invisible placeholders that match the game layout, so ad and game
        // cells line up in a grid.
        if (game.isAds) {
            Box(Modifier) {
                Column(Modifier) {
                    // 0.6875 width-to-height: a 110dp wide cell gets 160dp of image height, plus
                    // 36dp below for the title slot.
                    Box(Modifier.aspectRatio(0.6875f).fillMaxWidth()) {}
                    Box(Modifier.fillMaxWidth().height(36.dp)) {}
                }
                // The context captured at the top is passed here. It is the same LocalContext
                // value that GameItem reads again inline.
                Box(Modifier.matchParentSize()) {
                    AdsController.ShowInGamesNativeAd(context, "0")
                }
            }
        } else {
            // The cover box holds the image and the overlaid stats bar, and the title box follows
            // below it.
            Column(modifier = Modifier.fillMaxWidth()) {

                // 1. The Main Game Image
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.6875f)
                ) {
                    // AsyncImage loads game.logo itself and fits it without cropping, leaving
                    // background2 bands when the cover's shape differs from the box.
                    AsyncImage(
                        model = game.logo,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )

                    // 2. The Stats Bar (Positioned at bottom)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(3.7052631f)
                            .background(background2)
                            .align(Alignment.BottomCenter) // Anchor to bottom
                    ) {
                        // fillMaxSize makes both chips as tall as the bar. The 4dp padding leaves
                        // a border of background2 around them.
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // --- VIEWS ---
                            Box(
                                modifier = Modifier
                                    .weight(0.3f)
                                    .clip(shape)
                                    .background(background)
                            ) {
                                // The column fills the chip and centers the icon and count both
                                // ways. It does this through its arrangement, without the offsets
                                // GameItem uses.
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(vertical = 2.dp), // Small padding
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    // Icon applies the tint directly and has no content
                                    // description, so accessibility services skip it.
                                    Icon(
                                        painter = painterResource(R.drawable.eye_icon),
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        tint = Style.Color.textColor
                                    )
                                    // The raw count is shown, and maxLines 1 cuts off counts too
                                    // long for the chip.
                                    Text(
                                        text = game.views.toString(),
                                        color = Style.Color.textColor,
                                        fontSize = 8.sp,
                                        maxLines = 1
                                    )
                                }
                            }

                            // The weights 0.3 and 1 share the row width left after this 4dp gap.
                            // For example, 102dp inner width minus 4dp leaves 98dp, giving views
                            // about 22.6dp and rating about 75.4dp.
                            Spacer(modifier = Modifier.width(4.dp))

                            // --- RATING ---
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(shape)
                                    .background(background)
                            ) {
                                // The chip contains only centered text, with no rating bar, so its
                                // content is a single line.
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(vertical = 2.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    // Any value that is not above zero counts as unrated here,
                                    // including negatives and NaN, which is broader than
                                    // GameItem's exact 0.0 check.
                                    val ratingText = if (game.rating > 0.0) {
                                        // "%.1f" rounds to one decimal using the default locale,
                                        // so 3.76 becomes "3.8", and in some locales the separator
                                        // is a comma.
                                        String.format("%.1f", game.rating)
                                    } else {
                                        // The unrated label replaces the number entirely, so the
                                        // chip never shows "0.0".
                                        context.getString(R.string.no_reviews)
                                    }

                                    Text(
                                        text = ratingText,
                                        color = Style.Color.textColor,
                                        fontSize = 8.sp,
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }

                // 3. The Title
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Ellipsis marks titles cut at the second line, and the 36dp parent box keeps
                    // card heights equal.
                    Text(
                        modifier = Modifier.padding(horizontal = 4.dp),
                        text = game.title,
                        color = Style.Color.textColor,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }


}
