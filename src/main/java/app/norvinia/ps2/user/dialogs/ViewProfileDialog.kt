/*
 * Shows a modal profile card for the account id held by ViewProfileDialogController, and only
 * while that controller reports it visible. ViewProfileDialog reads that controller state, then
 * asks UserService for the profile, the follow status and the boost deadline, all keyed on the id.
 * It shows a loading animation until the profile arrives. Once loaded, it renders the header,
 * optional playing and boost notices, the stats and a two-page pager from ProfileDialogTabs, whose
 * game and review taps go to GameNavigation.openGameById. Each dismiss path shown here (dialog
 * dismiss request, backdrop tap, close icon) calls ViewProfileDialogController.hide().
 */
package app.norvinia.ps2.user.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.GameNavigation
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.views.GamesTab
import app.norvinia.ps2.user.views.ProfileHeaderCard
import app.norvinia.ps2.user.views.ReviewsTab
import app.norvinia.ps2.user.views.StatsRow
import app.norvinia.ps2.user.views.TabsHeader
import app.norvinia.ps2.user.views.UserBoostActivatedInfo
import app.norvinia.ps2.user.views.UserPlayingInfo
import app.norvinia.ps2.user.views.ensignForSub
import app.norvinia.ps2.user.views.formatPlayed

import kotlinx.coroutines.launch

@Composable
fun ViewProfileDialog() {
    val visible = ViewProfileDialogController.visible.value
    val googleId = ViewProfileDialogController.googleId.value
    // Returning before any remember call drops the remembered state when the dialog is hidden or
    // the id is cleared, so reopening starts again from an empty profile.
    if (!visible || googleId == null) return
    val context = LocalContext.current

    // Keyed on googleId, so switching to another profile while the dialog is open resets this to
    // null and shows the loader instead of the previous account's data.
    var user by remember(googleId) { mutableStateOf<User?>(null) }
    var initiallyFollowing by remember(googleId) { mutableStateOf(false) }
    var activeBoostEndAt by remember(googleId) { mutableStateOf<Long?>(null) }
    // With nobody signed in, the right side is null and cannot equal the non-null googleId, so
    // isMe is false.
    val isMe = googleId == UserMutables.user.value?.googleId

    // Restarts whenever googleId changes; each callback writes Compose state, so results trigger
    // recomposition. The boost deadline is resolved only inside the profile callback, from
    // u?.boostEndAt, so it needs the loaded profile.
    LaunchedEffect(googleId) {
        UserService.loadProfile(googleId) { u ->
            user = u
            UserService.resolveBoostDeadline(u?.boostEndAt) { activeBoostEndAt = it }
        }
        UserService.isFollowing(googleId) { initiallyFollowing = it }
    }

    Dialog(
        onDismissRequest = { ViewProfileDialogController.hide() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Remembered so the backdrop click handler keeps one interaction source across
        // recompositions; with indication null, a tap outside the card closes the dialog without a
        // ripple.
        val backdropInteraction = remember { MutableInteractionSource() }
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .padding(16.dp)
                    .clickable(
                        interactionSource = backdropInteraction,
                        indication = null
                    ) { ViewProfileDialogController.hide() },
            contentAlignment = Alignment.Center
        ) {
            val cardInteraction = remember { MutableInteractionSource() }
            // The card is capped at 85% of the available height, which gives the weighted tabs box
            // further down a bounded space to fill.
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .fillMaxHeight(0.85f)
                        .shadow(
                            24.dp,
                            RoundedCornerShape(20.dp),
                            ambientColor = Style.Color.primary,
                            spotColor = Style.Color.primary
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .background(Style.Color.background4)
                        .clickable(interactionSource = cardInteraction, indication = null) {}
                        .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.profile_dialog_title),
                        color = Style.Color.primary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        modifier = Modifier.weight(1f)
                    )
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.profile_close),
                        tint = Style.Color.textColor3,
                        modifier =
                            Modifier.size(22.dp)
                                .clickable { ViewProfileDialogController.hide() }
                    )
                }
                Spacer(Modifier.height(12.dp))

                val u = user
                if (u == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(52.dp), contentAlignment = Alignment.TopStart) {
                            LoadingAnimation()
                        }
                    }
                    // Skips the rest of the card content while loading; the title row and spacer
                    // above it are already drawn, so the close icon stays usable.
                    return@Column
                }

                // Derived from activeBoostEndAt, so when onExpired clears that value, both the
                // header flag and the boost notice disappear in the same recomposition.
                val hasBoost = activeBoostEndAt != null
                // Falls back in order: a username that is non-null and not blank, then a name that
                // is not blank, then the guest string. Example: username "  " and name "Kai" gives
                // "Kai".
                val displayName =
                    u.username?.takeIf { it.isNotBlank() }
                        ?: u.name.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.profile_guest_name)
                // For one's own profile the plan comes from UserService.currentPlan rather than
                // from the profile's sub field; other accounts use ensignForSub(u.sub).
                val plan = if (isMe) UserService.currentPlan(context) else ensignForSub(u.sub)

                ProfileHeaderCard(
                    name = displayName,
                    imageUrl = u.imageUrl,
                    planType = plan,
                    isOnline = u.online,
                    followersCount = u.followers,
                    followingCount = u.following,
                    isOwn = isMe,
                    boostActive = hasBoost,
                    userId = googleId,
                    initiallyFollowing = initiallyFollowing,
                    canBoost = true
                )

                if (u.playing) {
                    Spacer(Modifier.height(10.dp))
                    UserPlayingInfo(gameId = u.gameIdPlaying)
                }
                if (hasBoost) {
                    Spacer(Modifier.height(10.dp))
                    UserBoostActivatedInfo(
                        deadlineElapsed = activeBoostEndAt!!,
                        onExpired = { activeBoostEndAt = null }
                    )
                }

                Spacer(Modifier.height(10.dp))
                StatsRow(
                    reviewCount = u.reviews,
                    playedText = formatPlayed(context, u.totalTimePlayed)
                )

                Spacer(Modifier.height(10.dp))
                // weight(1f) hands the tabs box whatever height is left in the card after the
                // header, the info rows and the stats.
                Box(
                    modifier =
                        Modifier.weight(1f)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Style.Color.background),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Game ids coming from either tab open that game through GameNavigation with
                    // the dialog's context.
                    ProfileDialogTabs(googleId = googleId) { id ->
                        GameNavigation.openGameById(context, id)
                    }
                }
            }
        }
    }
}

/**
 * Builds two labelled pages, games and reviews, for one profile id; tab labels and icons are
 * matched by index, and one pager state drives both the header and the pages.
 */
@Composable
private fun ProfileDialogTabs(googleId: String, onGameClick: (Int) -> Unit) {
    val tabs =
        listOf(
            stringResource(R.string.profile_tab_games),
            stringResource(R.string.profile_tab_reviews)
        )
    val icons = listOf(R.drawable.ic_gamepad, R.drawable.ic_half_star)
    // The page count comes from tabs.size, which is 2 here, so pages 0 and 1 line up with the
    // labels.
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // selected follows currentPage, so swiping updates the header; taps launch
        // animateScrollToPage in the remembered scope because it suspends.
        TabsHeader(
            tabs = tabs,
            icons = icons,
            selected = pagerState.currentPage,
            onSelect = { index -> scope.launch { pagerState.animateScrollToPage(index) } }
        )
        // beyondViewportPageCount = 1 keeps the neighbouring page composed, so with two pages both
        // tabs stay composed while either one is shown.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth().weight(1f),
            beyondViewportPageCount = 1
        ) { page ->
            when (page) {
                // Page 0 is games; every other index, which is only page 1 with two pages, is
                // reviews, whose selection reuses the same game-opening callback.
                0 -> GamesTab(profileGoogleId = googleId, onGameClick = onGameClick)
                else -> ReviewsTab(profileGoogleId = googleId, onReviewSelected = onGameClick)
            }
        }
    }
}
