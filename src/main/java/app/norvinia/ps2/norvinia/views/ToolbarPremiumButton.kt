/*
 * Shows a crown toolbar button that opens SubscriptionActivity, with a price chip laid over its
 * lower edge. On first composition it asks SubscriptionPriceHolder to load, then watches the
 * premium flag and the minimum price. The chip appears only once a price exists and the user is
 * not premium, unless LocalForcePremiumPrice is true. The button and the chip share one click
 * handler.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.PremiumManager
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionActivity
import app.norvinia.ps2.norvinia.removeAdsV2.SubscriptionPriceHolder

/**
 * Static local that defaults to false; providing true keeps the chip visible for premium users.
 */
val LocalForcePremiumPrice = staticCompositionLocalOf { false }

@Composable
fun ToolbarPremiumButton() {
    val context = LocalContext.current
    // The Unit key runs the load once for each time the button enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { SubscriptionPriceHolder.load(context) }
    val premium by PremiumManager.isPremium().collectAsState()
    // Stays null until a price is known, which keeps the chip hidden.
    val minPrice by SubscriptionPriceHolder.minPrice
    // Keyed on context, so the button and the chip reuse one lambda until the context changes.
    val onClick = remember(context) {
        { context.startActivity(Intent(context, SubscriptionActivity::class.java)) }
    }

    Box(
        modifier = Modifier.padding(end = MARGIN_BUTTON_SIZE),
        contentAlignment = Alignment.TopStart
    ) {
        ToolbarButton(
            showButton = true,
            iconRes = R.drawable.ic_crown,
            isCycled = true,
            onClick = onClick
        )
        // Render the price chip as a separate overlay element so its size never
        // influences the crown button's layout.
        if (minPrice != null && (!premium || LocalForcePremiumPrice.current)) {
            // matchParentSize makes the incoming constraints equal to the crown button's size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .layout { measurable, constraints ->
                        val wrap = Constraints()
                        // Unbounded constraints let the chip take its text's width, while the
                        // later height(16.dp) fixes its height.
                        val placeable = measurable.measure(wrap)
                        val parentWidth = constraints.maxWidth
                        val parentHeight = constraints.maxHeight
                        val overflow = 4.dp.roundToPx()
                        val desiredX = (parentWidth - placeable.width) / 2
                        val maxX = parentWidth + overflow - placeable.width
                        // Centres the chip but lets it reach at most 4dp past the right edge; at
                        // density 1, parent 40 and chip 60 give desiredX -10 and maxX -16, so x is
                        // -16.
                        val x = minOf(desiredX, maxX)
                        // The chip's bottom sits 8dp below the button's bottom.
                        val y = parentHeight - placeable.height + 8.dp.roundToPx()
                        // Reporting the parent's size keeps the chip from changing the Box's size.
                        layout(parentWidth, parentHeight) { placeable.place(x, y) }
                    }
                    .height(16.dp)
                    .clip(CircleShape)
                    .background(Style.Color.primary, CircleShape)
                    .border(BorderStroke(1.5.dp, Style.Color.background), CircleShape)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                // The non-null assertion holds because of the minPrice check above.
                Text(
                    text = minPrice!!,
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = Style.Color.darkTextColor,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Black,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}
