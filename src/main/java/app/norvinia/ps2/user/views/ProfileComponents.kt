/*
 * Builds the Compose pieces of a user profile screen: a circular avatar with a letter fallback, a
 * glowing card style, the header card, follow, boost and Google sign-in buttons, and small info
 * rows for the current game, an active boost countdown and play stats. The header card composes
 * most of the others. It reads shared state from UserMutables, and each button opens a dialog
 * controller or calls UserService. The game row fetches a title through UserApi into remembered
 * state. The boost row polls the monotonic clock every second until its deadline and then runs an
 * expiry callback.
 */
package app.norvinia.ps2.user.views

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.GoogleLoginResult
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.rememberGoogleLogin
import app.norvinia.ps2.user.GameNameResponse
import app.norvinia.ps2.user.GameNavigation
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserService
import app.norvinia.ps2.user.dialogs.BoostAdDialogController
import app.norvinia.ps2.user.dialogs.LoadingDialogController
import app.norvinia.ps2.user.dialogs.UserOptionsDialogController
import app.norvinia.ps2.user.views.PlanEnsign.PlanType
import coil.compose.rememberAsyncImagePainter
import java.util.Locale
import kotlinx.coroutines.delay
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fixed set of nine avatar background colours, indexed by avatarColorForName.
 */
private val avatarPalette = listOf(
    Color(0xFFE57373), Color(0xFF9575CD), Color(0xFF64B5F6),
    Color(0xFF4DB6AC), Color(0xFF81C784), Color(0xFFFFB74D),
    Color(0xFFA1887F), Color(0xFFF06292), Color(0xFFAED581)
)

/**
 * Picks a stable colour from the first non-blank character of the name, so the same name always
 * gets the same colour.
 */
fun avatarColorForName(name: String): Color {
    // Lowercase letters are folded to uppercase below, so "anna" and "Anna" get the same slot.
    val initial = name.trim().firstOrNull()
    val position = if (initial != null) {
        val upper = initial.uppercaseChar()
        // Letters map to 0..25. Any other character, including non-ASCII letters, keeps its full
        // char code.
        if (upper in 'A'..'Z') upper.code - 'A'.code else upper.code
    } else 0
    // Letters are spread evenly over the palette, other characters wrap around it
    val slot = if (initial != null && initial.uppercaseChar() in 'A'..'Z') {
        (position * avatarPalette.size) / 26
    } else {
        // Worked example: 'M' gives 12 * 9 / 26 = 4 and 'Z' gives 225 / 26 = 8. The digit '5' has
        // code 53, and 53 % 9 = 8. An empty or blank name has no initial, so it lands on slot 0.
        position % avatarPalette.size
    }
    // The clamp keeps the index inside the palette even if the arithmetic above changes.
    return avatarPalette[slot.coerceIn(0, avatarPalette.lastIndex)]
}

/**
 * Falls back to "?" when the name is empty or only whitespace.
 */
fun avatarInitial(name: String): String =
    name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

/**
 * Circle filled with the name's palette colour and its initial. A remote image is drawn over it
 * only when the URL looks usable.
 */
@Composable
fun InitialAvatar(name: String, imageUrl: String?, size: Dp, bordered: Boolean = false) {
    // Blank URLs and the literal strings "null" (any case) and "x" count as no image, so no image
    // request is made.
    val hasImage = !imageUrl.isNullOrBlank() && !imageUrl.equals("null", true) && imageUrl != "x"
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(avatarColorForName(name))
            .then(if (bordered) Modifier.border(BorderStroke(2.dp, Style.Color.background), CircleShape) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // Initial stays underneath in case the image fails to load
        Text(
            avatarInitial(name),
            color = Style.Color.white,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold
        )
        // The image fills the whole circle and is cropped. Once painted it hides the initial drawn
        // first.
        if (hasImage) {
            Image(
                painter = rememberAsyncImagePainter(imageUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Card style: clips to the shape, fills with background2 and paints a soft primary glow from the
 * top-right corner, then adds a faint primary border.
 */
fun Modifier.accentCard(shape: Shape = RoundedCornerShape(20.dp)): Modifier =
    this
        .clip(shape)
        .background(Style.Color.background2)
        .drawBehind {
            // The glow radius equals the card height. For the 110 dp header card, a circle of
            // radius 110 dp centred on the top-right corner fades from 22 % primary to
            // transparent.
            val d = size.height
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Style.Color.primary.copy(alpha = 0.22f), Color.Transparent),
                    center = Offset(size.width, 0f),
                    radius = d
                ),
                radius = d,
                center = Offset(size.width, 0f)
            )
        }
        .border(1.dp, Style.Color.primary.copy(alpha = 0.3f), shape)


/**
 * Profile summary card. For one's own profile while logged out it shows a sign-in prompt instead.
 * Otherwise it shows the avatar, online state, a follow or boost action, follower counts and the
 * plan badge.
 */
@Composable
fun ProfileHeaderCard(
    name: String,
    imageUrl: String,
    planType: PlanType?,
    isOnline: Boolean,
    followersCount: Int,
    followingCount: Int,
    isOwn: Boolean,
    boostActive: Boolean,
    userId: String? = null,
    initiallyFollowing: Boolean = false,
    canBoost: Boolean = true
) {
    // Local follow state is reset whenever the viewed userId changes.
    var following by remember(userId) { mutableStateOf(initiallyFollowing) }
    // Re-syncs the local state when the caller passes a new initial value, for example after
    // profile data arrives.
    LaunchedEffect(initiallyFollowing) { following = initiallyFollowing }

    // Read during composition, so a change to the season state recomposes the card and can show or
    // hide the boost button.
    val hasSeason = UserMutables.season.value?.season != null

    when {
        // Only case that returns early: one's own profile without a login gets the create-account
        // prompt and no stats row.
        isOwn && !UserMutables.isLogged.value -> {
            Column(
                modifier = Modifier
                    .height(110.dp)
                    .fillMaxWidth()
                    .accentCard()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Weight makes the text block take all height left above the login button at the
                // bottom.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            stringResource(R.string.profile_create_account_title),
                            color = Style.Color.textColor2,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Text(
                            stringResource(R.string.profile_create_account_subtitle),
                            color = Style.Color.yellow,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Sits below the weighted box inside the fixed 110 dp card.
                LoginButton()
            }
            return
        }
    }
    // Normal layout: avatar on the left, details column filling the rest of the width.
    Row(
        modifier = Modifier
            .height(110.dp)
            .fillMaxWidth()
            .accentCard()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The BottomEnd alignment places the online dot over the lower-right edge of the avatar
        // ring.
        Box(contentAlignment = Alignment.BottomEnd) {
            Box(
                Modifier
                    .size(78.dp)
                    .border(2.dp, Style.Color.primary, CircleShape)
                    .padding(4.dp), contentAlignment = Alignment.TopStart
            ) {
                // 70 dp avatar inside the 78 dp ring, leaving 4 dp of padding on each side.
                InitialAvatar(name, imageUrl, 70.dp)
            }
            if (isOnline) {
                // Two clips give a background2 ring 3 dp wide around a primary-coloured dot.
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(Style.Color.background2)
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(Style.Color.primary)
                )
            }
        }

        Spacer(Modifier.width(14.dp))

        Column(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Text(
                        name, color = Style.Color.white, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The options menu icon only appears on one's own profile.
                if (isOwn) {
                    Icon(
                        painterResource(R.drawable.ic_more_hor),
                        null,
                        Modifier
                            .size(21.dp)
                            .clickable { UserOptionsDialogController.show() },
                        tint = Style.Color.primary
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            // Status text switches both colour and weight with online state.
            Text(
                stringResource(if (isOnline) R.string.profile_status_online else R.string.profile_status_offline),
                color = if (isOnline) Style.Color.green else Style.Color.red,
                fontSize = 13.sp,
                fontWeight = if (isOnline) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // At most one action button is shown: follow for other users, boost for one's own
                // profile when eligible.
                when {
                    !isOwn -> {
                        // Optimistic toggle: the label flips at once, then the value the service
                        // callback returns replaces it. With no userId only the local state
                        // changes.
                        FollowButton(following) {
                            val newValue = !following
                            following = newValue
                            if (userId != null) UserService.setFollow(userId, newValue) { r -> following = r }
                        }
                        Spacer(Modifier.width(6.dp))
                    }
                    // Boost is offered only when it is allowed, the plan is not premium, no boost
                    // is running and a season exists.
                    canBoost && planType != PlanType.PREMIUM && !boostActive && hasSeason -> {
                        BoostButton()
                        Spacer(Modifier.width(6.dp))
                    }
                }
                // Follower and following counts are stacked and cut with an ellipsis if too long.
                Column {
                    Text(
                        stringResource(R.string.profile_followers_count, followersCount),
                        color = Style.Color.textColor3,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        stringResource(R.string.profile_following_count, followingCount),
                        color = Style.Color.textColor3,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The weighted box pushes the plan badge to the right end of the row.
                if (planType != null) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        PlanEnsign.Show(planType, 28.dp)
                    }
                }
            }
        }
    }
}

/**
 * Full-width white button that shows the loading dialog and starts the Google sign-in flow.
 */
@Composable
fun LoginButton() {
    val context = LocalContext.current
    // Every error path hides the loading dialog and shows a toast. Success leaves the dialog
    // untouched here.
    val startLogin = rememberGoogleLogin(
        onLaunchError = { msg ->
            LoadingDialogController.hide()
            if (msg != null) {
                // A launch error with a null message hides the dialog without a toast.
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        },
        onResult = { result ->
            when (result) {
                is GoogleLoginResult.Success -> Unit
                // A cancelled sign-in uses a short toast. A failed one uses a long toast.
                GoogleLoginResult.Cancelled -> {
                    LoadingDialogController.hide()
                    Toast.makeText(context, context.getString(R.string.profile_login_cancelled), Toast.LENGTH_SHORT).show()
                }

                GoogleLoginResult.Failed -> {
                    LoadingDialogController.hide()
                    Toast.makeText(context, context.getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                }
            }
        }
    )

    // Clicking shows the loading dialog before starting sign-in, so the callbacks above have
    // something to hide.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(Style.Color.white, RoundedCornerShape(12.dp))
            .clickable {
                LoadingDialogController.show()
                startLogin()
            },
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.google_icon),
                contentDescription = stringResource(R.string.profile_google_icon_desc),
                modifier = Modifier.size(24.dp)
            )
            Spacer(Modifier.size(8.dp))
            Text(
                stringResource(R.string.login_with_google),
                modifier = Modifier.offset(y = 1.dp),
                color = Style.Color.background,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}


/**
 * Pill button: filled primary with dark text while not following, transparent with a primary
 * outline and text while following.
 */
@Composable
fun FollowButton(following: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(25))
            .then(
                if (following) Modifier.border(1.5.dp, Style.Color.primary, RoundedCornerShape(50))
                else Modifier
            )
            .background(if (following) Color.Transparent else Style.Color.primary)
            .clickable(onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(if (following) R.string.profile_following_button else R.string.profile_follow_button),
            color = if (following) Style.Color.primary else Style.Color.darkTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Yellow pill that opens the boost ad dialog.
 */
@Composable
fun BoostButton() {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(25))
            .background(Style.Color.yellow)
            .clickable { BoostAdDialogController.show() }
            .padding(horizontal = 14.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(R.string.boost_badge_1_2x),
            color = Style.Color.darkTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Row showing the game the user is playing. The title is fetched for the device language, and
 * tapping opens the game when the id is positive.
 */
@Composable
fun UserPlayingInfo(modifier: Modifier = Modifier, gameId: Int? = null) {
    val context = LocalContext.current
    // Keyed on gameId, so a new id clears the old title before the new request.
    val playingName = remember(gameId) { mutableStateOf<String?>(null) }
    LaunchedEffect(gameId) {
        // Null, zero and negative ids skip the request entirely.
        if (gameId != null && gameId > 0) {
            UserApi.create().getGameName(gameId, Locale.getDefault().language).enqueue(
                object : Callback<GameNameResponse> {
                    override fun onResponse(
                        call: Call<GameNameResponse>,
                        response: Response<GameNameResponse>
                    ) {
                        // A response without a body, such as an error status, leaves the name
                        // null.
                        playingName.value = response.body()?.title
                    }

                    override fun onFailure(call: Call<GameNameResponse>, t: Throwable) {
                        playingName.value = null
                    }
                }
            )
        }
    }
    // The row is clickable only for a positive id, matching the fetch condition above.
    val openModifier = if (gameId != null && gameId > 0)
        Modifier.clickable { GameNavigation.openGameById(context, gameId) } else Modifier
    Row(
        modifier = modifier
            .height(30.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Style.Color.background2)
            .then(openModifier)
            .padding(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(8.dp))
        Icon(
            painterResource(R.drawable.ic_gamepad),
            null,
            Modifier.size(17.dp),
            tint = Style.Color.primary
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.profile_playing_label),
            color = Style.Color.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(8.dp))
        // Falls back to the game number until the name has been loaded
        Text(
            playingName.value?.takeIf { it.isNotBlank() }
                ?: gameId?.takeIf { it > 0 }?.let { stringResource(R.string.profile_game_number, it) }
                ?: "",
            color = Style.Color.textColor3,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Row showing that a boost is active, with a countdown to deadlineElapsed, a value on the
 * SystemClock.elapsedRealtime timeline.
 */
@Composable
fun UserBoostActivatedInfo(
    modifier: Modifier = Modifier,
    deadlineElapsed: Long,
    onExpired: () -> Unit = {
        UserMutables.boostDeadlineElapsed.value = null
    }
) {
    // Recomputed when the deadline changes, so the first frame already shows the right remaining
    // time.
    var remaining by remember(deadlineElapsed) {
        mutableStateOf(deadlineElapsed - SystemClock.elapsedRealtime())
    }
    // Ticks once per second until the deadline passes
    LaunchedEffect(deadlineElapsed) {
        // elapsedRealtime counts from boot and ignores wall-clock changes. Example: a deadline 90
        // 500 ms ahead reaches zero or below on the 92nd check, after 91 one-second waits.
        while (true) {
            remaining = deadlineElapsed - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                // Runs once, then the loop stops. By default it clears the shared boost deadline.
                onExpired()
                break
            }
            delay(1000)
        }
    }
    Row(
        modifier = modifier
            .height(30.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Style.Color.background2)
            .padding(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(6.dp))
        Icon(
            painterResource(R.drawable.ic_flahs),
            null,
            Modifier.size(19.dp),
            tint = Style.Color.yellow
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.boost_ad_active_label),
            color = Style.Color.yellow,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(6.dp))
        // On the last tick the value passed to formatCountdown may be zero or slightly negative.
        Text(
            stringResource(R.string.boost_remaining, formatCountdown(remaining)),
            color = Style.Color.textColor3,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Two equal-width stat chips: played time first, then the review count.
 */
@Composable
fun StatsRow(reviewCount: Int, playedText: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        StatCard(
            Modifier.weight(1f),
            R.drawable.ic_clock,
            playedText,
            stringResource(R.string.profile_stat_played)
        )
        StatCard(
            Modifier.weight(1f),
            R.drawable.ic_half_star,
            reviewCount.toString(),
            stringResource(R.string.profile_stat_reviews)
        )
    }
}

/**
 * Chip made of an icon, a bold value and a label. Only the label is cut with an ellipsis when
 * space runs out.
 */
@Composable
private fun StatCard(modifier: Modifier, icon: Int, value: String, label: String) {
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Style.Color.background2)
            .padding(5.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(3.dp))
        Icon(
            painterResource(icon),
            null,
            Modifier.size(19.dp),
            tint = Style.Color.textColor2
        )
        Spacer(Modifier.width(6.dp))
        Text(value, color = Style.Color.white, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = Style.Color.textColor3,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
