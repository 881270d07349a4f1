/*
 * Builds the round toolbar buttons. ToolbarButton draws one icon button. The bell and profile
 * variants wrap it in a Box to overlay a red badge. The badge values come from UserMutables state,
 * so these buttons recompose when the unread count or the rank changes.
 */
package app.norvinia.ps2.norvinia.views

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.NotificationsActivity
import app.norvinia.ps2.user.UserMutables

/** Space kept between the toolbar's buttons. */
val MARGIN_BUTTON_SIZE = 4.dp

/**
 * Round toolbar button showing a drawable ([iconRes]) or a vector ([icon]). [showButton] draws it
 * on its round backdrop, else the bare icon; [highlighted] tints the icon dark (as the logo) instead
 * of the background colour; [isCycled] puts the icon in a filled dark circle.
 */
@Composable
fun ToolbarButton(
    showButton: Boolean = true,
    iconRes: Int? = null,
    icon: ImageVector? = null,
    highlighted: Boolean = false,
    iconSize: Dp = 22.dp,
    isCycled: Boolean = false,
    onClick: () -> Unit
) {
    // A vector icon takes precedence over iconRes; with neither given, the app icon drawable is
    // used.
    val painter = if (icon != null) rememberVectorPainter(icon) else painterResource(iconRes ?: R.drawable.icon)
    // isCycled takes precedence over highlighted, so a cycled button always gets the primary tint
    // on its dark circle.
    val tint = when {
        isCycled -> Style.Color.primary
        highlighted -> Style.Color.darkTextColor
        else -> Style.Color.background
    }
    // Padding comes before clip and clickable, so the margin stays outside the 36dp circle and
    // does not respond to taps.
    var box = Modifier
        .padding(start = MARGIN_BUTTON_SIZE)
        .size(36.dp)
        .clip(CircleShape)
    // isCycled draws a solid dark circle even when showButton is false; otherwise showButton adds
    // a faint translucent disc, and without it the icon stands bare.
    if (isCycled) box = box.background(Style.Color.darkTextColor)
    else if (showButton) box = box.background(Style.Color.blackSemiTransparent4.copy(alpha = 0.12f))
    Box(modifier = box.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            colorFilter = ColorFilter.tint(tint)
        )
    }
}

/** Bell opening the notifications screen, with the unread count on it. */
@Composable
fun ToolbarNotificationBell(activity: Activity, showButton: Boolean, highlighted: Boolean = false) {
    // Reading the state here makes the bell recompose when the count changes.
    val unread = UserMutables.unreadNotificationsCount.value
    Box {
        ToolbarButton(
            showButton = showButton,
            iconRes = R.drawable.ic_notification,
            highlighted = highlighted,
            onClick = { NotificationsActivity.start(activity) }
        )
        // Counts above 99 show as "99+", and zero or less shows no badge.
        if (unread > 0) CountBadge(if (unread > 99) "99+" else unread.toString(), Modifier.align(Alignment.TopEnd))
    }
}

/** Profile button, with the user's season rank on it once known. */
@Composable
fun ToolbarUserButton(showButton: Boolean, onClick: () -> Unit) {
    val rank = UserMutables.seasonRank.value
    Box {
        // Always highlighted, so the user icon takes the dark tint.
        ToolbarButton(showButton = showButton, iconRes = R.drawable.ic_user_2, highlighted = true, onClick = onClick)
        // A null rank or one of zero or less shows no badge; rank 7 shows "#7".
        if (rank != null && rank > 0) CountBadge("#$rank", Modifier.align(Alignment.TopEnd))
    }
}

@Composable
private fun CountBadge(text: String, modifier: Modifier) {
    // The offset pushes the badge a little right and up, over the button's corner; clip before
    // background rounds the red pill.
    Box(
        modifier = modifier
            .offset(x = 4.dp, y = (-2).dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Style.Color.red)
            .padding(horizontal = 4.dp)
    ) {
        Text(text = text, color = Style.Color.white, fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
