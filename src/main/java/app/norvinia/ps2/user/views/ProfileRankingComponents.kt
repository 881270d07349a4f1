/*
 * Builds the profile screen's tabbed card and the views inside it with Jetpack Compose. The
 * ranking side reads season, user and boost state from UserMutables and asks UserService to
 * refetch the season every 30 seconds. It turns that state into a countdown, a prize marquee, a
 * ranked list or next-season details, plus a pinned row for the signed-in user. The reviews and
 * games tabs each start a Retrofit call when their profile id changes and fill a snapshot list
 * from the callback, moving from a spinner to either an empty message or the list. Countdowns
 * subtract SystemClock.elapsedRealtime from a stored deadline and tick once a second until it
 * passes.
 */
package app.norvinia.ps2.user.views

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.lib.RelativeTime
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.norvinia.views.SmallRatingBar
import app.norvinia.ps2.user.MeRank
import app.norvinia.ps2.user.Prize
import app.norvinia.ps2.user.RankingItem
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.UserGame
import app.norvinia.ps2.user.UserGamesResponse
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserReview
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.dialogs.PrizeGiftCard
import app.norvinia.ps2.user.dialogs.SeasonPrizesDialogController
import app.norvinia.ps2.user.dialogs.parsePrizeColor
import app.norvinia.ps2.user.dialogs.prizeDisplayText
import coil.compose.rememberAsyncImagePainter
import java.util.Locale
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Profile Tabs (Ranking + Reviews) */
@Composable
fun ProfileTabsCard(
    profileGoogleId: String? = null,
    isSelf: Boolean = true
) {
    // With isSelf false only the ranking title and icon exist, so the pager has one page and the
    // reviews branch below is never reached. Titles and icons must stay the same length, because
    // TabsHeader reads icons by tab index.
    val titles = if (isSelf) listOf(stringResource(R.string.profile_tab_ranking), stringResource(R.string.profile_tab_reviews)) else listOf(stringResource(R.string.profile_tab_ranking))
    val icons = if (isSelf) listOf(R.drawable.ic_ranking, R.drawable.ic_half_star) else listOf(R.drawable.ic_ranking)
    // The page count is read from titles through a lambda, so switching isSelf changes the number
    // of pages without a new pager state.
    val pagerState = rememberPagerState(pageCount = { titles.size })
    val coroutineScope = rememberCoroutineScope()

    // clip comes before background, so the card colour follows the 20 dp rounded corners.
    val mod = Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp)).background(Style.Color.background2)
    Column(modifier = mod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The selected index comes from pagerState.currentPage, so the underline follows swipes as
        // well as taps. A tap launches animateScrollToPage in the remembered scope because it is a
        // suspend call.
        TabsHeader(
            tabs = titles,
            icons = icons,
            selected = pagerState.currentPage,
            onSelect = { coroutineScope.launch { pagerState.animateScrollToPage(it) } }
        )
        // weight(1f) gives the pager all the height left under the header inside the full-size
        // column. Page 0 is always the ranking tab, and any other page shows the reviews of
        // profileGoogleId.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth().weight(1f)
        ) { page ->
            if (page == 0) {
                RankingTab()
            } else {
                ReviewsTab(profileGoogleId)
            }
        }
    }
}

// A row of equally wide tabs, each with an icon, a label and an underline shown for the selected tab.
@Composable
fun TabsHeader(
    tabs: List<String>,
    icons: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // Each tab takes weight(1f), so with two tabs each gets half the width and with one tab it
    // spans the whole row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // icons[index] is read for every tab, so icons needs at least as many entries as tabs or
        // this throws IndexOutOfBoundsException.
        tabs.forEachIndexed { index, label ->
            val isSelected = index == selected

            // clickable sits before the top padding, so the tap area includes the 14 dp gap above
            // the icon.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(index) }
                    .padding(top = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(icons[index]),
                        contentDescription = null,
                        tint = if (isSelected) {
                            Style.Color.primary
                        } else {
                            Style.Color.textColor3
                        },
                        modifier = Modifier.size(19.dp)
                    )

                    Spacer(Modifier.width(10.dp))

                    Text(
                        text = label,
                        color = if (isSelected) {
                            Style.Color.primary
                        } else {
                            Style.Color.textColor3
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.height(10.dp))

                // The 2 dp bar is drawn under every tab and only its colour changes, so the header
                // keeps the same height whichever tab is selected.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            if (isSelected) {
                                Style.Color.primary
                            } else {
                                Color.Transparent
                            }
                        )
                )
            }
        }
    }
}

// Lists the season prizes in a scrolling row, or a placeholder when none exist.
@Composable
fun PrizesMarquee() {
    // prizes comes from seasonDisplayPrizes for the current season value. An empty result disables
    // the tap below and shows the placeholder text instead of the strip.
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
            // The marquee repeats Int.MAX_VALUE times with no initial or repeat delay and zero
            // spacing, so the strip scrolls as one continuous loop. The horizontal padding comes
            // after basicMarquee, so it scrolls along with the text.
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
                // Sorting by position fixes the order whatever order the prizes arrive in. For
                // example, positions 3, 1, 2 read 1, 2, 3, with a bullet before every item except
                // the first.
                prizes.sortedBy { it.position }.forEachIndexed { index, prize: Prize ->
                    if (index > 0) {
                        Text(
                            text = "   •   ",
                            color = Style.Color.textColor4,
                            fontSize = 12.sp
                        )
                    }

                    // Each item is the formatted prize line built from the position and
                    // prizeDisplayText. It is upper-cased with the device's default locale and
                    // coloured by parsePrizeColor of that prize.
                    val itemText = context.getString(
                        R.string.season_prize_marquee_item,
                        prize.position,
                        prizeDisplayText(context, prize)
                    ).uppercase(Locale.getDefault())

                    Text(
                        text = itemText,
                        color = parsePrizeColor(prize.color),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }

                // Because the marquee spacing is zero, this trailing bullet is what separates the
                // last prize from the first when the loop wraps round.
                Text(
                    text = "   •   ",
                    color = Style.Color.textColor4,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Shows how long the current season has left, counted from the elapsed-realtime deadline in
 * UserMutables and refreshed every second. It draws nothing while that deadline is null. For
 * example, a deadline 90 500 ms ahead starts at 90 500 and drops by about 1 000 per tick. The loop
 * stops on the first reading at or below zero, and that last value stays on screen.
 */
@Composable
fun SeasonRemainingText(
    fontSize: TextUnit = 12.sp,
    color: Color = Style.Color.textColor3,
) {
    val context = LocalContext.current
    val deadline = UserMutables.seasonDeadlineElapsed.value ?: return
    // Keyed on deadline, so a new deadline resets the value and restarts the effect below instead
    // of carrying on the old count.
    val remaining = remember(deadline) {
        mutableStateOf(deadline - SystemClock.elapsedRealtime())
    }
    // Refresh the remaining time once a second until the deadline passes.
    LaunchedEffect(deadline) {
        while (true) {
            // elapsedRealtime counts from boot and does not jump when the wall clock is changed,
            // so subtracting it from the stored deadline stays consistent.
            remaining.value = deadline - SystemClock.elapsedRealtime()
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

// Displays the next season's title, its start countdown or start date,
// the eligible player count and the prize list.
@Composable
internal fun NextSeasonInfo() {
    val context = LocalContext.current
    val seasonState = UserMutables.season.value
    val upcoming = seasonState?.nextSeason
    // With no upcoming season, only the "none active" text is shown and the function returns
    // before building the column.
    if (upcoming == null) {
        Text(
            text = stringResource(R.string.season_none_active),
            color = Style.Color.textColor3,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.season_next_title),
            color = Style.Color.textColor4,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = upcoming.title,
            color = Style.Color.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // A live countdown is used when UserMutables holds an elapsed-realtime start. Otherwise
        // the server startAt is formatted as a date, and if formatServerDateTime returns null no
        // start line is shown at all.
        val startElapsed = UserMutables.nextSeasonStartElapsed.value
        if (startElapsed != null) {
            // This follows the same pattern as SeasonRemainingText. The state and the one-second
            // loop are keyed on startElapsed, so a new start restarts them, and the loop ends on
            // the first reading at or below zero.
            val remainingMs = remember(startElapsed) {
                mutableStateOf(startElapsed - SystemClock.elapsedRealtime())
            }
            LaunchedEffect(startElapsed) {
                while (true) {
                    remainingMs.value = startElapsed - SystemClock.elapsedRealtime()
                    if (remainingMs.value <= 0L) break
                    delay(1000)
                }
            }
            Text(
                text = stringResource(
                    R.string.season_starts_in,
                    formatSeasonRemaining(context, remainingMs.value)
                ),
                color = Style.Color.yellow,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        } else {
            formatServerDateTime(context, upcoming.startAt)?.let { dateLabel ->
                Text(
                    text = stringResource(R.string.season_starts_in, dateLabel),
                    color = Style.Color.yellow,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The player count and the how-it-works text appear only when the count is above zero. The
        // two strings are joined with a single space into one centred paragraph.
        if (upcoming.eligiblePlayers > 0) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.season_eligible_players, upcoming.eligiblePlayers) +
                    " " +
                    stringResource(R.string.season_how_it_works),
                color = Style.Color.textColor3,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
        if (upcoming.prizes.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.season_prizes_section_title),
                    color = Style.Color.textColor4,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Prizes sorted by position, two per row.
                val sorted = upcoming.prizes.sortedBy { it.position }
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // chunked(2) pairs the sorted prizes. For example, five prizes give the rows
                    // [1,2], [3,4] and [5].
                    sorted.chunked(2).forEach { rowPrizes ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowPrizes.forEach { prize ->
                                PrizeGiftCard(prize, Modifier.weight(1f))
                            }
                            // A lone card in the last row is paired with an equal-weight spacer,
                            // so it keeps half the width instead of stretching across the row.
                            if (rowPrizes.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Ranking tab: season countdown, prize marquee, ranking list and the user's own rank row.
@Composable
fun RankingTab() {
    val ctx = LocalContext.current
    val season = UserMutables.season.value
    // A missing outer or inner season gives an empty ranking, which falls to the empty-state
    // branch below.
    val ranking = season?.season?.ranking ?: emptyList()
    val user = UserMutables.user.value
    // Maps each prize position to its parsed colour and is rebuilt only when the season object
    // changes. If two prizes share a position, associate keeps the last one.
    val prizesMap = remember(season) {
        (season?.prizes ?: emptyList()).associate { it.position to parsePrizeColor(it.color) }
    }
    // Refresh the season every 30 seconds while the tab is shown
    LaunchedEffect(Unit) {
        // The first refetch comes after 30 seconds, not at once. The loop runs until the tab
        // leaves composition, which cancels the effect.
        while (true) { delay(30_000); UserService.fetchSeason(ctx) }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Spacer(Modifier.height(8.dp))
        // Contador de temporada + premios marquee
        if (season?.season != null) {
            // The fixed 14 dp box keeps the countdown line at one height above the marquee.
            Box(Modifier.height(14.dp), contentAlignment = Alignment.Center) {
                SeasonRemainingText()
            }
        }
        Spacer(Modifier.height(6.dp))
        PrizesMarquee()
        Spacer(Modifier.height(4.dp))
        when {
            // The spinner shows only while loading and with no season yet, so a later refresh
            // keeps the current list on screen instead of blanking it.
            UserMutables.seasonLoading.value && season == null -> Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                Alignment.Center
            ) { Box(Modifier.size(52.dp)) { LoadingAnimation() } }

            // An empty ranking is shown in one of two ways. During an active season that nobody
            // has entered yet, a waiting message appears. With no active season, the next season's
            // details fill the space.
            ranking.isEmpty() -> Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(), Alignment.Center
            ) {
                if (season?.season != null)
                    Text(
                        stringResource(R.string.season_ranking_waiting_players),
                        Modifier.padding(horizontal = 24.dp),
                        Style.Color.textColor3,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                else NextSeasonInfo()
            }

            else -> LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
            ) {
                // googleId is the item key, and LazyColumn throws on duplicate keys, so each
                // ranking entry needs a distinct id. RankingItemContent builds the item content,
                // which is then invoked with this item scope and the index.
                items(ranking.size, key = { ranking[it].googleId }) { i ->
                    RankingItemContent(ranking, prizesMap)(this, i)
                }
                // rankingSpacerItem is appended after the last ranking entry.
                item(content = rankingSpacerItem)
            }
        }
        // MyRankRow sits outside and below the LazyColumn, so the user's own row stays visible
        // while the list scrolls.
        MyRankRow(user, season?.me, season?.prizes ?: emptyList())
    }
}

// The ranking row: a tappable, optionally bordered strip with rank, avatar, name,
// online state, plan badge and time.
@Composable
fun RankingRow(item: RankingItem, rankColor: Color? = null, highlighted: Boolean = false, onClick: (() -> Unit)? = null) {
    val context = LocalContext.current
    // clip comes before border, clickable and background, so all three follow the 12 dp rounded
    // corners, and the final padding is inner spacing. A border is drawn only when rankColor is
    // given, and the row is tappable only when onClick is given.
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
        Text(
            "${item.position}",
            color = rankColor ?: Style.Color.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(12.dp))
        InitialAvatar(item.username, item.imageUrl, 32.dp)
        Spacer(Modifier.width(12.dp))

        // weight(1f) lets the name column take whatever width the fixed items and the time text
        // leave, so a long name ellipsizes instead of pushing the time out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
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
            // The online line is added only for online entries, so offline rows show the name
            // alone, centred vertically.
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

/** Small yellow tag marking a boosted entry. */
@Composable
private fun BoostTag() {
    Row(
        modifier = Modifier
            .height(16.dp)
            .background(Style.Color.yellow, RoundedCornerShape(8.dp))
            .padding(horizontal = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_flahs),
            contentDescription = null,
            tint = Style.Color.darkTextColor,
            modifier = Modifier.size(11.dp),
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = stringResource(R.string.ranking_boost_tag),
            color = Style.Color.darkTextColor,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/** Row showing the signed-in user's own season rank. */
@Composable
private fun MyRankRow(
    me: User?,
    myRank: MeRank?,
    prizes: List<Prize>,
) {
    // No row is drawn without a signed-in user and a season rank. A null rank also returns, so an
    // unranked user sees nothing here.
    if (me == null || myRank == null) return
    val pos = myRank.rank ?: return
    val context = LocalContext.current
    // The rank is saved through UserService each time pos changes, not on every recomposition.
    LaunchedEffect(pos) { UserService.saveSeasonRank(context, pos) }
    // boosted compares the boost deadline with the clock only when this row composes. The tag
    // therefore does not drop by itself at the exact moment the boost ends; it changes on the next
    // recomposition.
    val deadline = UserMutables.boostDeadlineElapsed.value
    // The username is used unless it is null or blank, in which case the account name is shown.
    // online is always true, since the row stands for the signed-in user.
    val item = RankingItem(
        position = pos,
        googleId = me.googleId,
        username = me.username?.takeIf { it.isNotBlank() } ?: me.name,
        imageUrl = me.imageUrl,
        sub = me.sub,
        online = true,
        timeMs = myRank.timeMs,
        boosted = deadline != null && deadline > SystemClock.elapsedRealtime(),
    )
    // The user's prize is the one whose position equals their rank. No match gives a null colour,
    // so the row has no border and a primary-coloured number, while highlighted picks background3
    // to set it apart from list rows.
    val prize = prizes.find { it.position == pos }
    val color = prize?.let { parsePrizeColor(it.color) }
    Box(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp)) {
        RankingRow(item, color, true)
    }
}

// Reviews tab: loads a profile's reviews and lays them out, with a loading state and an empty state.
@Composable
fun ReviewsTab(profileGoogleId: String? = null, onReviewSelected: (Int) -> Unit = {}) {
    // This list is not keyed on the profile id. The effect clears it instead, so a new id never
    // shows the previous profile's reviews.
    val reviews = remember { mutableStateListOf<UserReview>() }
    // The flag's state is keyed on the profile id. It is also handed as a MutableState to
    // ReviewsLoadCallback, which can set it from outside composition.
    val isLoadedState = remember(profileGoogleId) { mutableStateOf(false) }
    var isLoaded by isLoadedState

    LaunchedEffect(profileGoogleId) {
        reviews.clear()
        isLoaded = false
        // A null or blank id counts as no profile, so loading ends at once and the empty message
        // shows.
        val gid = profileGoogleId?.takeIf { it.isNotBlank() }
        if (gid == null) { isLoaded = true; return@LaunchedEffect }
        // An unsuccessful response, a null body or a network failure adds nothing, so it shows
        // the same empty state as a profile with no reviews.
        UserApi.create().getUserReviews(gid).enqueue(ReviewsLoadCallback(isLoadedState, reviews))
    }

    // There are three states. The spinner shows until isLoaded turns true, the empty message shows
    // when no reviews arrived, and otherwise the full list shows.
    if (!isLoaded) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(Modifier.size(52.dp), contentAlignment = Alignment.TopStart) {
                LoadingAnimation()
            }
        }
    } else if (reviews.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.profile_reviews_empty), color = Style.Color.textColor3, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The reviews sit in a scrolling Column rather than a LazyColumn, so every item is
            // composed at once. A tap passes the review's gameId to onReviewSelected.
            for (review in reviews) {
                UserReviewItem(review = review, onClick = { onReviewSelected(review.gameId) })
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

private fun readReviewsTabFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeReviewsTabFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Calls onOpenGame with the review's gameId, the same value ReviewsTab passes to onReviewSelected
 * on a tap.
 */
private fun forwardReviewGameId(
    onOpenGame: (Int) -> Unit,
    review: UserReview,
) = onOpenGame(review.gameId)

// Draws one user review, with its game logo or placeholder, game title, rating, comment and time.

@Composable
private fun UserReviewItem(review: UserReview, onClick: () -> Unit = {}) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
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

            // A blank logo, or the literal text "null" in any letter case, counts as no logo and
            // draws the plain 44 dp placeholder instead.
            if (review.gameLogo.isNotBlank() && !review.gameLogo.equals("null", true)) {
                // rememberAsyncImagePainter loads the logo URL through Coil, and the Image crops
                // it to fill the rounded square.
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
                    // A blank title falls back to the profile_game_number string filled with
                    // gameId. weight(1f) lets the title ellipsize before it reaches the rating
                    // bar.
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
                    SmallRatingBar(review.stars, 16.dp)
                }
                // An empty comment leaves out its line, so the relative time sits right under the
                // title.
                if (review.comment.isNotEmpty()) {
                    Text(
                        review.comment,
                        color = Style.Color.textColor2,
                        fontSize = 14.sp
                    )
                }

                // The relative date text is trimmed of leading and trailing whitespace before
                // display.
                Text(
                    RelativeTime.getRelativeLayout(review.date,ctx).trim(),
                    color = Style.Color.adsTextColor,
                    fontSize = 11.sp
                )
            }
        }
    }
}

// Loads a profile's games and shows them in a scrolling list, a spinner while loading,
// or an empty message.
@Composable
fun GamesTab(
    profileGoogleId: String? = null,
    onGameClick: (gameId: Int) -> Unit = {}
) {
    val games = remember { mutableStateListOf<UserGame>() }
    // loaded is keyed on the profile id, so switching profiles shows the spinner again until the
    // new call finishes.
    var loaded by remember(profileGoogleId) { mutableStateOf(false) }

    LaunchedEffect(profileGoogleId) {
        games.clear()
        loaded = false
        // A null or blank id ends loading at once, which shows the empty message.
        val resolvedUserId = profileGoogleId?.takeIf { it.isNotBlank() }
            ?: run {
                loaded = true
                return@LaunchedEffect
            }

        // enqueue returns at once and the callbacks fill the list later. The effect then waits and
        // cancels the request when the id changes or the tab leaves composition.
        val call = UserApi.create()
            .getUserGames(resolvedUserId)
        // On Android, Retrofit runs these callbacks on the main thread, so the snapshot list and
        // the flag are changed there.
        call.enqueue(
            object : Callback<UserGamesResponse> {
                override fun onResponse(
                    call: Call<UserGamesResponse>,
                    response: Response<UserGamesResponse>
                ) {
                    // onResponse runs for any HTTP status. An error response or a null body leaves
                    // an empty list and so shows the empty message. Clearing first keeps a
                    // repeated response from doubling the list.
                    games.clear()
                    games.addAll(response.body()?.games ?: emptyList())
                    loaded = true
                }

                // A network failure also just ends loading, so it looks the same as a profile with
                // no games.
                override fun onFailure(call: Call<UserGamesResponse>, throwable: Throwable) {
                    loaded = true
                }
            }
        )
        try { awaitCancellation() } finally { call.cancel() }
    }

    // The same three-state layout as ReviewsTab: spinner, empty message, then the scrolling list.
    if (!loaded) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier.size(52.dp),
                contentAlignment = Alignment.TopStart
            ) {
                LoadingAnimation()
            }
        }
    } else if (games.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.profile_games_empty),
                color = Style.Color.textColor3,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every game is composed at once in the scrolling Column, and each click passes that
            // game's gameId to onGameClick.
            games.forEach { game ->
                UserGameItem(
                    game,
                    { onGameClick(game.gameId) }
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

internal fun readGamesTabState(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeGamesTabState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Calls onSelect with the game's gameId, the same value GamesTab passes to onGameClick.
 */
private fun gameSelected(onSelect: (Int) -> Unit, game: UserGame) {

    onSelect(game.gameId)
}

/**
 * Draws one game row: its logo or a plain 64 dp box, the title, and the play time when there is
 * any. The whole row is the tap target for onClick.
 */
@Composable
private fun UserGameItem(game: UserGame, onClick: () -> Unit = {}) {
    val context = LocalContext.current
    val logo = game.logo
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Style.Color.background22)
            .clickable { onClick() }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank logo or the literal "null" shows a plain placeholder box
        if (logo.isNotBlank() && !logo.equals("null", true)) {
            val painter = rememberAsyncImagePainter(
                model = logo,
            )
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Style.Color.background3)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = game.title,
                color = Style.Color.textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Play time appears only for a positive timeMs. Zero or less shows the title alone,
            // vertically centred beside the logo.
            if (game.timeMs > 0) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = stringResource(
                        R.string.profile_game_time_played,
                        formatPlayed(context, game.timeMs),
                    ),
                    color = Style.Color.textColor3,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
