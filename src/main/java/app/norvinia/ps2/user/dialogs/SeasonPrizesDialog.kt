/*
 * Shows the season prizes dialog and a past-seasons browser, both built from the same two-column
 * grid of gift-card tiles. Whether the dialog is visible, and which of the two bodies it shows,
 * come from flags on SeasonPrizesDialogController, so nothing is composed while it is hidden and
 * the body swaps in place when showingHistory flips. The history body fetches PastSeason data
 * through UserApi, adapts each PastSeasonPrize with toPrize and renders one season at a time.
 * Every tile goes through PrizeGiftCard, which takes its look from prizeCardStyle, its corner
 * value from prizeValueLabel and its position badge color from parsePrizeColor.
 */
package app.norvinia.ps2.user.dialogs

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.PastSeason
import app.norvinia.ps2.user.PastSeasonPrize
import app.norvinia.ps2.user.Prize
import app.norvinia.ps2.user.SeasonsHistoryResponse
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.views.InitialAvatar
import app.norvinia.ps2.user.views.PlanEnsign
import app.norvinia.ps2.user.views.SeasonRemainingText
import app.norvinia.ps2.user.views.formatRankTime
import app.norvinia.ps2.user.views.formatServerDateTime
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Parses a prize's hex color string, falling back to yellow when it is missing or invalid.
 */
fun parsePrizeColor(hex: String?): Color {
    // isNullOrBlank covers null, empty and whitespace-only input, so null, "" and "  " all return
    // yellow without attempting a parse.
    if (hex.isNullOrBlank()) return Style.Color.yellow
    // Trimming first lets padded server values still parse. runCatching turns the
    // IllegalArgumentException that parseColor throws for text like "xyz", or any other exception,
    // into the same yellow fallback, so a bad color string never throws out of composition.
    return runCatching { Color(AndroidColor.parseColor(hex.trim())) }.getOrElse { Style.Color.yellow }
}

/**
 * Resolves the user-visible label for [prize]. A subscription looks up a translated string named
 * "prize_<value>"; other prizes, or values without such a string, fall back to the raw `prize` field.
 */
fun prizeDisplayText(context: Context, prize: Prize): String {
    // Only subscriptions with a non-blank value get a translation lookup. For example, type
    // "subscription" with value "pro_sub" looks for a string resource named "prize_pro_sub".
    if (prize.type == "subscription" && prize.value.isNotBlank()) {
        // getIdentifier resolves the resource by name at runtime and returns 0 when this package
        // has no such string, which sends control to the raw-text fallback.
        val resId = context.resources.getIdentifier("prize_${prize.value}", "string", context.packageName)
        if (resId != 0) return context.getString(resId)
    }
    // This line is reached for non-subscriptions, blank values and missing resources alike, so the
    // server's raw text is always the last resort.
    return prize.prize
}

/**
 * Displays a modal dialog showing the current season's prizes, plus a button to browse past
 * seasons. Past seasons are fetched only when the user opens the history view.
 *
 * @param prizes Current season's prizes to display.
 */
@Composable
fun SeasonPrizesDialog(prizes: List<Prize>) {
    // Show dialog when controller is visible.
    if (!SeasonPrizesDialogController.visible.value) return

    // Dismiss requests hide through the controller rather than through local state, so its visible
    // flag stays the single switch. usePlatformDefaultWidth = false lets the content span the
    // screen instead of the platform's narrower default width.
    Dialog(
        onDismissRequest = { SeasonPrizesDialogController.hide() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // This full-screen box has a click handler with no ripple, so taps in the 12dp margin or
        // anywhere around the card hide the dialog. Each card body consumes its own taps with an
        // empty onClick, so taps on the card itself never reach this handler.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { SeasonPrizesDialogController.hide() }
                ),
            contentAlignment = Alignment.Center
        ) {
            // Leaving the history body removes it from composition and drops its loaded seasons
            // and selected index. Opening it again starts a new request and returns to the first
            // season.
            if (SeasonPrizesDialogController.showingHistory.value) {
                SeasonHistoryContent(onBack = { SeasonPrizesDialogController.showingHistory.value = false })
            } else {
                SeasonPrizesContent(prizes = prizes)
            }
        }
    }
}

/** Current-season prizes card body. */
@Composable
private fun SeasonPrizesContent(prizes: List<Prize>) {
    // The empty, indication-free clickable absorbs taps on the card so they do not bubble to the
    // dismissing outer box. The shadow comes before the clip so the clip does not cut the shadow
    // off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(24.dp, RoundedCornerShape(20.dp), ambientColor = Style.Color.primary, spotColor = Style.Color.primary)
            .clip(RoundedCornerShape(20.dp))
            .background(Style.Color.background4)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
            .padding(20.dp)
    ) {
        Text(
            text = stringResource(R.string.season_prizes_title),
            color = Style.Color.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(6.dp))
        SeasonRemainingText(fontSize = 12.sp, color = Style.Color.yellow)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.season_prizes_subtitle),
            color = Style.Color.textColor3,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(8.dp))

        // An empty list shows a message instead of the grid, so the scrolling column is never
        // composed with zero rows.
        if (prizes.isEmpty()) {
            Text(
                text = stringResource(R.string.season_prizes_empty),
                color = Style.Color.textColor3,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center
            )
        } else {
            // Scrollable so a long list never overflows the dialog. Two cards per row.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Sorting by position before chunking fixes the reading order whatever order the
                // server uses. For example, positions 3,1,2,5,4 become rows [1,2], [3,4], [5].
                // sortedBy is stable, so duplicate positions keep their incoming order.
                prizes.sortedBy { it.position }.chunked(2).forEach { rowPrizes ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        rowPrizes.forEach { prize ->
                            PrizeGiftCard(prize = prize, modifier = Modifier.weight(1f))
                        }
                        // A lone card in the last row still takes weight 1 of 2, so this spacer
                        // holds it at half width instead of letting it stretch across the row.
                        if (rowPrizes.size == 1) Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Clipping before clickable keeps the ripple inside the rounded shape. The tap only sets
        // showingHistory, and SeasonPrizesDialog performs the actual swap on recomposition.
        Text(
            text = stringResource(R.string.season_history_button),
            color = Style.Color.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { SeasonPrizesDialogController.showingHistory.value = true }
                .padding(vertical = 10.dp),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Past seasons browser: loads the season history once via [UserApi.getSeasonsHistory] and shows
 * one season's prizes at a time, with arrow buttons and page dots to move between seasons.
 * "Back" returns to the current-season prizes card rather than closing the whole dialog.
 */
@Composable
private fun SeasonHistoryContent(onBack: () -> Unit) {
    val context = LocalContext.current
    // null means the request is still outstanding. An empty list means it finished with no
    // seasons.
    var pastSeasons by remember { mutableStateOf<List<PastSeason>?>(null) }
    // Only onFailure sets this flag. An unsuccessful HTTP status arrives through onResponse
    // instead.
    var loadFailed by remember { mutableStateOf(false) }
    // Index 0 is the first season in the response. The arrows treat lower indices as newer
    // seasons.
    var selectedIndex by remember { mutableIntStateOf(0) }

    // Load the past seasons once when the history view opens.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this body enters composition. enqueue performs
        // the call asynchronously and hands the result to the callback, whose writes to the
        // remembered state trigger recomposition.
        UserApi.create().getSeasonsHistory().enqueue(object : Callback<SeasonsHistoryResponse> {
            override fun onResponse(call: Call<SeasonsHistoryResponse>, response: Response<SeasonsHistoryResponse>) {
                // Retrofit calls onResponse for error statuses too, and their body is null. Both
                // that case and a null seasons field become an empty list, which shows the empty
                // message rather than leaving the spinner up.
                pastSeasons = response.body()?.seasons ?: emptyList()
            }

            override fun onFailure(call: Call<SeasonsHistoryResponse>, t: Throwable) {
                // Network or conversion errors land here. pastSeasons stays null, so this flag is
                // the only thing that ends the spinner.
                loadFailed = true
            }
        })
    }

    // Copying the delegated state into a local val lets smart casts on seasons hold through the
    // branches below.
    val seasons = pastSeasons
    // getOrNull returns null instead of throwing while loading, or when the index is out of range,
    // such as index 0 of an empty list.
    val currentSeason = seasons?.getOrNull(selectedIndex)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(24.dp, RoundedCornerShape(20.dp), ambientColor = Style.Color.primary, spotColor = Style.Color.primary)
            .clip(RoundedCornerShape(20.dp))
            .background(Style.Color.background4)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
            .padding(20.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back arrow: returns to the current-season prizes card. Sized to match the
            // trailing spacer for a symmetric, centered title.
            Icon(
                painter = painterResource(R.drawable.arrow_right_icon),
                contentDescription = stringResource(R.string.season_history_back),
                tint = Style.Color.primary,
                modifier = Modifier
                    .size(20.dp)
                    .scale(scaleX = -1f, scaleY = 1f)
                    .clickable(onClick = onBack)
            )
            // While nothing is loaded, or no season sits at the index, the generic history title
            // shows. Otherwise the selected season's own title shows.
            Text(
                text = currentSeason?.seasonTitle ?: stringResource(R.string.season_history_title),
                color = Style.Color.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.size(20.dp))
        }
        Spacer(modifier = Modifier.height(6.dp))
        // This runs even during loading, with a null end date. The ended-at line and its spacer
        // appear only when the formatter returns text.
        val endedAtText = formatServerDateTime(context, currentSeason?.seasonEndAt)
        if (endedAtText != null) {
            Text(
                text = stringResource(R.string.season_history_ended_at, endedAtText),
                color = Style.Color.textColor3,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // There are three states. A spinner shows while the request is outstanding. The empty
        // message shows after a failure, an empty list or a missing season at the index. Otherwise
        // the season grid shows.
        if (seasons == null && !loadFailed) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                // The fixed 200dp height keeps the card from collapsing while the spinner is
                // shown.
                Box(modifier = Modifier.size(52.dp)) { LoadingAnimation() }
            }
        } else if (loadFailed || seasons.isNullOrEmpty() || currentSeason == null) {
            Text(
                text = stringResource(R.string.season_history_empty),
                color = Style.Color.textColor3,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center
            )
        } else {
            // This past season's prizes, rendered like the current-season card
            // (two per row, scrollable).
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Past prizes are converted to Prize first so they follow the same sort, chunk and
                // PrizeGiftCard path as the current-season grid. currentSeason is non-null here
                // because of the branch above.
                currentSeason.prizes.map { it.toPrize() }.sortedBy { it.position }.chunked(2).forEach { rowPrizes ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        rowPrizes.forEach { prize ->
                            PrizeGiftCard(prize = prize, modifier = Modifier.weight(1f))
                        }
                        if (rowPrizes.size == 1) Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Navigation: newer/older arrow buttons around a page-dot indicator.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)
            ) {
                // Newer season (lower index); the right arrow icon is mirrored to point left.
                if (selectedIndex > 0) {
                    // Decrementing moves to a newer season. The arrow exists only when
                    // selectedIndex > 0, so the index cannot drop below 0. For example, with 3
                    // seasons, index 0 shows only the older arrow and index 2 shows only the newer
                    // one.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(Style.Color.darkTextColor)
                            .clickable { selectedIndex-- },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.arrow_right_icon),
                            contentDescription = stringResource(R.string.season_history_newer),
                            tint = Style.Color.primary,
                            modifier = Modifier
                                .size(18.dp)
                                .scale(scaleX = -1f, scaleY = 1f)
                        )
                    }
                }

                // There is one dot per season, with the selected dot larger (8dp against 6dp) and
                // in the primary color. The dots are centered in the Box, so they stay put whether
                // or not either arrow is shown.
                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    seasons.indices.forEach { index ->
                        Box(
                            modifier = Modifier
                                .size(if (index == selectedIndex) 8.dp else 6.dp)
                                .clip(CircleShape)
                                .background(if (index == selectedIndex) Style.Color.primary else Style.Color.textColor3)
                        )
                    }
                }

                // Older season (higher index).
                if (selectedIndex < seasons.lastIndex) {
                    // Incrementing is guarded by selectedIndex < lastIndex, so the index stays
                    // inside the list. The icon is not mirrored here because it already points
                    // right.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(Style.Color.darkTextColor)
                            .clickable { selectedIndex++ },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.arrow_right_icon),
                            contentDescription = stringResource(R.string.season_history_older),
                            tint = Style.Color.primary,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Adapts a [PastSeasonPrize] to the [Prize] shape that [PrizeGiftCard] renders. */
private fun PastSeasonPrize.toPrize(): Prize =
    Prize(
        position = position,
        prize = prize,
        color = color ?: "",
        type = type,
        value = value ?: "",
        product = product ?: "",
        currency = currency,
        valueLocal = valueLocal,
        winnerUsername = winner?.username,
        winnerGoogleId = winner?.googleId,
        winnerImageUrl = winner?.imageUrl,
        winnerTimeMs = winner?.timeMs
    )

/**
 * Maps the three known subscription value strings to an ensign tier. Any other value, including
 * the "" that toPrize substitutes for null, yields null, and the card then shows a wordmark
 * instead.
 */
private fun ensignForPrizeValue(value: String): PlanEnsign.PlanType? = when (value) {
    "plus_sub" -> PlanEnsign.PlanType.PLUS
    "pro_sub" -> PlanEnsign.PlanType.PRO
    "premium_sub" -> PlanEnsign.PlanType.PREMIUM
    else -> null
}

/**
 * The when has no else branch, so it must cover every PlanType. Adding a tier requires adding a
 * branch here.
 */
private fun ensignColor(type: PlanEnsign.PlanType): Color = when (type) {
    PlanEnsign.PlanType.PLUS -> PlanEnsign.Color.plus
    PlanEnsign.PlanType.PRO -> PlanEnsign.Color.pro
    PlanEnsign.PlanType.PREMIUM -> PlanEnsign.Color.premium
}

/** Picks the card look for [prize]: branded gift cards, subscription ensigns, or a generic colored card. */
private fun prizeCardStyle(context: Context, prize: Prize): PrizeCardStyle {
    // Product checks run before the type check, so a branded gift card keeps its branded look even
    // when its type is "subscription". This style uses a fixed two-stop gradient and white
    // content, with an italic text wordmark in place of a logo.
    if (prize.product == "paypal_credit_gift_card") {
        return PrizeCardStyle(
            gradient = listOf(Color(0xFF1E88E5), Color(0xFF00286B)),
            contentColor = Style.Color.white,
            logoRes = null,
            ensign = null,
            wordmark = "PayPal",
            subtitle = context.getString(R.string.prize_card_subtitle_credit_gift_card),
            wordmarkSize = 22.sp,
            wordmarkItalic = true
        )
    }
    // Both gradient stops are equal, which gives a solid white card, so the content switches to
    // the dark text color and the store drawable becomes the centered logo.
    if (prize.product == "google_play_gift_card") {
        return PrizeCardStyle(
            gradient = listOf(Style.Color.white, Style.Color.white),
            contentColor = Style.Color.darkTextColor,
            logoRes = R.drawable.play_store,
            ensign = null,
            wordmark = null,
            subtitle = context.getString(R.string.prize_card_subtitle_gift_card)
        )
    }
    if (prize.type == "subscription") {
        // The server color is turned into a dark gradient so white text stays readable. For
        // example, a channel at 1.0 runs from 0.62 at the top to 0.23 at the bottom. An unknown
        // value gets no ensign and no corner label, and the prize text, or a fixed word when that
        // is blank, becomes the wordmark.
        val baseColor = parsePrizeColor(prize.color)
        val ensign = ensignForPrizeValue(prize.value)
        return PrizeCardStyle(
            gradient = listOf(baseColor.darken(0.62f), baseColor.darken(0.23f)),
            contentColor = Style.Color.white,
            logoRes = null,
            ensign = ensign,
            // Without a known ensign tier, fall back to the prize text as a wordmark.
            wordmark = if (ensign != null) null else prize.prize.ifBlank { "PLAYHUB" },
            subtitle = context.getString(R.string.prize_card_subtitle_subscription),
            cornerLabel = ensign?.name,
            cornerColor = ensign?.let { ensignColor(it) }
        )
    }
    // This is the fallback for everything else: a gradient from the raw color at the top to
    // darken() at its default 0.45 below, with the prize text as the wordmark.
    val baseColor = parsePrizeColor(prize.color)
    return PrizeCardStyle(
        gradient = listOf(baseColor, baseColor.darken()),
        contentColor = Style.Color.white,
        logoRes = null,
        ensign = null,
        wordmark = prize.prize,
        subtitle = context.getString(R.string.prize_card_subtitle_generic)
    )
}

/** Scales the RGB channels by [factor], keeping alpha. */
private fun Color.darken(factor: Float = 0.45f): Color =
    Color(red = red * factor, green = green * factor, blue = blue * factor, alpha = alpha)

/** Local-currency value label for the card's corner, or null when the prize has no local value
 * or no currency. */
private fun prizeValueLabel(prize: Prize): String? {
    val valueLocal = prize.valueLocal
    val currency = prize.currency
    // Both fields must be present. For example, valueLocal 25.0 with currency "usd" gives "$25".
    if (valueLocal != null && currency != null) {
        // Uppercasing affects only the match. Unknown codes keep their original case plus a space,
        // so "jpy" with 1000.0 gives "jpy 1000".
        val symbol = when (currency.uppercase()) {
            "BRL" -> "R$"
            "EUR" -> "€"
            "GBP" -> "£"
            "INR" -> "₹"
            "USD" -> "$"
            else -> "${currency} "
        }
        // Whole numbers drop the ".0", so 25.0 becomes "25". Other values use Double.toString, so
        // 12.5 stays "12.5" and there are no fixed two decimals.
        val formatted = if (valueLocal % 1.0 == 0.0) valueLocal.toLong().toString() else valueLocal.toString()
        return "$symbol$formatted"
    }
    return null
}

/** One gift card tile for the two-column prize grids: a gradient card with a centered brand
 * mark, the position circle and value label on top, the subtitle at the bottom, and the winner
 * summary below the card when a winner is set. */
@Composable
fun PrizeGiftCard(prize: Prize, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The style, value label and badge color are all recomputed from prize on each composition.
    // Nothing here is remembered.
    val style = prizeCardStyle(context, prize)
    val valueLabel = prizeValueLabel(prize)
    // The badge color is parsed separately from the style, so branded cards still show the prize's
    // own color in the position badge, or yellow when it is missing or invalid.
    val prizeColor = parsePrizeColor(prize.color)
    // A badge color with luminance above 0.5 gets dark text. Darker colors get white text.
    val numberTextColor = if (prizeColor.luminance() > 0.5f) Style.Color.darkTextColor else Style.Color.white

    Column(modifier = modifier) {
        // aspectRatio 1.55 sets the height to width/1.55, so a 155dp-wide tile is 100dp tall. The
        // brand mark, top row and subtitle all sit in this one Box, placed by alignment rather
        // than stacked.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.55f)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(style.gradient))
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Centered brand mark: logo, ensign or text wordmark.
            when {
                // when takes the first match: a logo beats an ensign, which beats a wordmark. If
                // none is set, the center stays empty.
                style.logoRes != null -> Image(
                    painter = painterResource(style.logoRes),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(36.dp)
                )
                style.ensign != null -> Box(
                    modifier = Modifier.align(Alignment.Center),
                    contentAlignment = Alignment.TopStart
                ) {
                    PlanEnsign.Show(style.ensign, 38.dp)
                }
                // The wordmark is limited to one line with an ellipsis, so long prize text cannot
                // spill into the top row or the subtitle.
                style.wordmark != null -> Text(
                    text = style.wordmark,
                    color = style.contentColor,
                    fontSize = style.wordmarkSize,
                    fontWeight = FontWeight.Bold,
                    fontStyle = if (style.wordmarkItalic) FontStyle.Italic else FontStyle.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // The Box's TopStart alignment puts this row at the top edge. The weighted spacer
            // pushes the value or corner label to the right edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(prizeColor),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "#${prize.position}",
                        color = numberTextColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                // The local-currency value wins; otherwise the style's corner label, if any.
                when {
                    // A value label replaces the corner label entirely. For example, a
                    // subscription with a local value shows "$25" rather than its tier name.
                    valueLabel != null -> Text(
                        text = valueLabel,
                        color = style.contentColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    // cornerColor falls back to contentColor when a style sets a label without a
                    // color.
                    style.cornerLabel != null -> Text(
                        text = style.cornerLabel,
                        color = style.cornerColor ?: style.contentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }

            // The subtitle is pinned to the bottom center at 85% opacity of the content color and
            // limited to one ellipsized line.
            Text(
                text = style.subtitle,
                color = style.contentColor.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }

        // Winner summary (avatar + name + time), only when a winner is assigned to this position.
        // Tapping it opens the winner's profile when a profile id is known.
        if (!prize.winnerUsername.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            // A winner without a profile id gets a plain Modifier, so the row still renders but
            // ignores taps. Otherwise the id is passed to ViewProfileDialogController.show.
            val profileClickModifier = if (!prize.winnerGoogleId.isNullOrBlank()) {
                Modifier.clickable { ViewProfileDialogController.show(prize.winnerGoogleId) }
            } else {
                Modifier
            }
            // The clip comes before the click modifier so the touch ripple stays inside the
            // rounded border.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Style.Color.primary, RoundedCornerShape(10.dp))
                    .then(profileClickModifier)
                    .padding(horizontal = 8.dp, vertical = 6.dp)
            ) {
                // The image URL may be null here, since toPrize copies it straight from an
                // optional winner.
                InitialAvatar(name = prize.winnerUsername, imageUrl = prize.winnerImageUrl, size = 22.dp)
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = prize.winnerUsername,
                    color = Style.Color.white,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The time column and its spacer are added only when a time is known. The
                // username's weight keeps the time pinned to the right.
                if (prize.winnerTimeMs != null) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = formatRankTime(context, prize.winnerTimeMs),
                        color = Style.Color.textColor3,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
