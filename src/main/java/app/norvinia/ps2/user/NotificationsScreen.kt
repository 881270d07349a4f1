/*
 * Shows the account's notifications and reacts to them. The list is fetched once when the screen
 * enters composition. The fetched list is then handed to PrizeReminder and the notifications are
 * marked viewed on the server. Three states are shown: null means loading, empty gets a message,
 * and anything else is a lazy column of cards. Each card picks a localized title and body, falling
 * back to raw fields, and shows a copyable code only for season-winner entries. Tapping a card
 * either raises the prize reminder or opens the game.
 */
package app.norvinia.ps2.user

import android.app.Activity
import androidx.compose.foundation.background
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.lib.RelativeTime
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.norvinia.views.ReviewThreadDialog
import app.norvinia.ps2.user.dialogs.PrizeWonDialog

/**
 * The account's notification centre: lists the notifications, marks them viewed, offers a won
 * prize's code (copy, redeem steps, activation through [PrizeWonDialog]) and opens [openReview]
 * (rating id to game id) as a review thread.
 */
@Composable
fun NotificationsScreen(activity: Activity, openReview: Pair<Int, Int>?) {
    val context = LocalContext.current
    // Null only until the first fetch callback assigns a list; the loading animation shows for
    // that time.
    var list by remember { mutableStateOf<List<UserNotification>?>(null) }
    // remember has no key, so only the first openReview is used. A later change to the parameter
    // does not reopen the dialog, and dismissing it clears the value for good.
    var review by remember { mutableStateOf(openReview) }

    // Keyed on Unit, so the fetch runs once per entry into composition, not on every
    // recomposition. Marking viewed happens after the list is stored and nothing refetches it, so
    // cards keep the viewed flags they had before this visit.
    LaunchedEffect(Unit) {
        UserService.getNotifications { fetched ->
            list = fetched
            PrizeReminder.onNotifications(context, fetched)
            UserService.markNotificationsViewed()
        }
    }

    Column(Modifier.fillMaxSize().background(Style.Color.background)) {
        BackToolbar(activity = activity, showActions = false)
        // A local copy is needed because a delegated state property cannot be smart-cast; here it
        // can be null-checked and then used as a list.
        val items = list
        when {
            // Null list: a centred 52dp loading animation.
            items == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Box(Modifier.size(52.dp)) { LoadingAnimation() }
            }
            // A fetched but empty list shows the notif_empty text instead of an empty column.
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.notif_empty), color = Style.Color.textColor3, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // spacedBy also puts 8dp after this spacer, so the first card sits 4 + 8 = 12dp
                // below the toolbar. The trailing spacer likewise gives 8 + 10 = 18dp under the
                // last card.
                item { Spacer(Modifier.height(4.dp)) }
                // Keying by id keeps each card's remembered state, such as the open steps, with
                // its notification. Compose rejects a key used twice, so ids must be unique within
                // the list.
                items(items.size, key = { items[it].id }) { i -> NotificationItem(items[i]) }
                item { Spacer(Modifier.height(10.dp)) }
            }
        }
    }

    // The pair is destructured as rating id, then game id. Dismissing sets review to null, which
    // removes the dialog on the next composition.
    review?.let { (ratingId, gameId) ->
        ReviewThreadDialog(ratingId = ratingId, gameId = gameId, onDismiss = { review = null })
    }
    // Called with no arguments on every composition, so whether it shows is decided inside it, not
    // by this screen's state.
    PrizeWonDialog()
}

@Composable
private fun NotificationItem(n: UserNotification) {
    val context = LocalContext.current
    // A resolved loc string wins; otherwise the raw title is used, and an empty string when that
    // is null too.
    val title = resolveLoc(context, n.titleLocKey, n.titleLocArgs) ?: n.title.orEmpty()
    val body = resolveLoc(context, n.bodyLocKey, n.bodyLocArgs) ?: n.subtitle.orEmpty()
    // Null for every type except winner_season. For a winner with no content it is empty, and the
    // code block below is skipped.
    val code = n.content?.trim().orEmpty().takeIf { n.type == "winner_season" }
    val unredeemed = PrizeReminder.isUnredeemed(context, n)
    // Keyed on the id, so the instructions start closed again if this slot shows a different
    // notification.
    var showSteps by remember(n.id) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (n.viewed) Style.Color.background22 else Style.Color.background2)
            .then(
                when {
                    // An unredeemed prize takes precedence: tapping stores this notification as
                    // the pending prize instead of opening its game.
                    unredeemed -> Modifier.clickable { PrizeReminder.pending.value = n }
                    // Only a positive game id makes the card open a game; a null, zero or negative
                    // id leaves it untappable.
                    n.gameId != null && n.gameId > 0 -> Modifier.clickable { GameNavigation.openGameById(context, n.gameId) }
                    else -> Modifier
                }
            )
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painterResource(if (n.type == "winner_season") R.drawable.ic_crown else R.drawable.ic_notification), null,
                Modifier.size(20.dp), tint = if (n.type == "winner_season") Style.Color.yellow else Style.Color.primary
            )
            Spacer(Modifier.width(8.dp))
            // The weight lets the title take whatever width the 20dp icon and 8dp gap leave.
            Text(title, Modifier.weight(1f), color = Style.Color.textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        if (body.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(body, color = Style.Color.textColor2, fontSize = 13.sp)
        }
        if (!code.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Style.Color.background4).padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(code, Modifier.weight(1f), color = Style.Color.yellow, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // copyToClipboard also shows its own "code copied" toast.
                Text(stringResource(R.string.prize_copy), Modifier.clickable { copyToClipboard(context, code) }.padding(4.dp),
                    color = Style.Color.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            if (unredeemed) {
                Text(stringResource(R.string.notif_prize_pending), color = Style.Color.green, fontSize = 12.sp)
            }
            Text(stringResource(R.string.notif_view_instructions), Modifier.clickable { showSteps = !showSteps }.padding(vertical = 4.dp),
                color = Style.Color.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            if (showSteps) {
                // The body loc key serves only as a hint for which redeem steps fit; it is empty
                // when the key is null.
                val loc = n.bodyLocKey.orEmpty()
                // The checks run in order. A notification with a plan id gets the subscription
                // steps even if its key mentions paypal, and a key containing both "paypal" and
                // "gift_card" gets the paypal steps.
                val (stepsTitle, steps) = when {
                    PrizeReminder.planIdOf(n) != null -> R.string.prize_redeem_title_subscription to R.string.prize_redeem_steps_subscription
                    loc.contains("paypal") -> R.string.prize_redeem_title_paypal to R.string.prize_redeem_steps_paypal
                    loc.contains("gift_card") -> R.string.prize_redeem_title_google_play to R.string.prize_redeem_steps_play_store
                    else -> R.string.prize_redeem_title_generic to R.string.prize_redeem_steps_generic
                }
                Text(stringResource(stepsTitle), color = Style.Color.textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(steps), color = Style.Color.textColor3, fontSize = 12.sp)
            }
        }
        // Blank createdAt: no time line is drawn.
        if (n.createdAt.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(RelativeTime.getRelativeLayout(n.createdAt, context), color = Style.Color.adsTextColor, fontSize = 11.sp)
        }
    }
}
