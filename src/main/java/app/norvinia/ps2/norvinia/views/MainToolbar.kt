/*
 * Draws the app's top toolbar in Jetpack Compose. The bar has a fixed height, with a logo and
 * subtitle in the center, the menu button, notification bell and online counters on the left, and
 * the premium, user and settings buttons on the right. The caller handles menu clicks through
 * onMenuClick, while the user and settings buttons start their screens themselves. MainToolBar
 * also refreshes the season rank each time the login state changes. UsersOnlineCount draws two
 * small counters from OnlineUsersCount, and canShowRemoveAdButton is a separate time check that
 * the toolbar never calls.
 */
package app.norvinia.ps2.norvinia.views

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.OnlineUsersCount
import app.norvinia.ps2.norvinia.SettingsActivity
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.UserActivity
import app.norvinia.ps2.user.UserMutables
import app.norvinia.ps2.user.UserService
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Builds the whole bar from three children stacked in one Box: the centered logo column, a
 * start-aligned row and an end-aligned row. The rows are drawn after the logo, so where they
 * overlap, the rows sit on top.
 */
@Composable
fun MainToolBar(activity: Activity, onMenuClick: () -> Unit) {
    val context = LocalContext.current
    val logged = UserMutables.isLogged.value
    // LaunchedEffect keyed on logged runs once on first composition. It runs again whenever logged
    // holds a different value at a later composition, and Compose cancels the previous run before
    // starting the new one. Other recompositions do not trigger a refresh.
    LaunchedEffect(logged){
        UserService.refreshSeasonRank(context)
    }
    Box (
        modifier = Modifier
            .height(Style.Size.mainToolbarHeight)
            .fillMaxWidth()
            .background(Style.Color.primary)
    ){
        // The logo area is a fixed 80dp wide and centered in the full-width bar, so the side rows
        // can grow toward it without moving it.
        Box(
            modifier = Modifier
                .width(80.dp)
                .fillMaxHeight()
                .align(Alignment.Center)
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth()
            ) {
                // The 1dp offset only shifts where the logo is drawn. The column still lays it out
                // at its original spot, so the subtitle below does not move.
                Box(
                    modifier = Modifier.absoluteOffset(x = 0.dp, y = 1.dp)
                ){
                    Image(
                        painter = painterResource(id = R.drawable.icon),
                        contentDescription = context.getString(R.string.icon),
                        // Clicks on the logo are consumed without any action
                        modifier = Modifier
                            .size(34.dp)
                            .clickable { },
                        colorFilter = ColorFilter.tint(Style.Color.darkTextColor),
                    )
                }
                // The end padding of 1.5dp narrows the area the text is centered in. This puts the
                // subtitle 0.75dp left of the logo's center line.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(15.dp)
                        .padding(start = 0.dp, top = 0.dp, end = 1.5.dp, bottom = 0.dp)
                        .absoluteOffset(x = 0.dp, y = 0.dp)
                ){
                    Text(
                        text = context.getString(R.string.subtitle),
                        color = Style.Color.darkTextColor,
                        modifier = Modifier.align(Alignment.Center),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Style.Font.psFont
                    )
                }
            }
        }
        // All three left controls share the bar's full height and are centered vertically, so a
        // taller control does not push the others out of line.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.CenterStart),
        ) {
            ToolbarButton(
                icon = Icons.Filled.Menu,
                highlighted = false,
                onClick = onMenuClick
            )
            ToolbarNotificationBell(activity, false)
            UsersOnlineCount()
        }
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.CenterEnd)
        ) {
            ToolbarPremiumButton()
            // The trailing lambda is the click action, which opens the user screen using the
            // composition's context.
            ToolbarUserButton(true) {
                UserActivity.start(context)
            }
            // The Intent is built and started from the Activity passed in, not from a plain
            // context, so Android needs no new-task flag to launch SettingsActivity.
            ToolbarButton(
                true,
                iconRes = R.drawable.settings_icon,
                highlighted = true,
                iconSize = 24.dp,
                onClick = {
                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                }
            )
        }
    }
}

/**
 * Shows two stacked counters in a rounded 64 by 34dp badge: total online users on top and playing
 * users below.
 */
@Composable
fun UsersOnlineCount(){
    Box(
        modifier = Modifier
            .padding(start = 8.dp)
            .height(34.dp)
            .width(64.dp)
            .background(color = Style.Color.blackSemiTransparent4, shape = RoundedCornerShape(6.dp))
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(horizontal = 5.dp)
                .fillMaxSize()
        ) {
            // Each row holds a 16dp icon, so the two rows take 32dp of the 34dp badge. The 1.8dp
            // offset moves each row down when drawn without changing layout, so the lower row ends
            // at 33.8dp, still inside the badge.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.offset(y = 1.8.dp),

            ) {
                Image(painter = painterResource(id = R.drawable.users), contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(Style.Color.background))
                Spacer(modifier = Modifier.size(4.dp))
                // After the 5dp side padding, 54dp of the badge's width is left. The icon and
                // spacer use 20dp of it, which leaves 34dp for the number, and maxLines = 1 keeps
                // a long count from wrapping into a second line.
                Text(
                    text = OnlineUsersCount.onlineUsers.toString(),
                    color = Style.Color.background,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.offset(y = 1.8.dp),
            ) {
                Image(painter = painterResource(id = R.drawable.game_icon), contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(Style.Color.background))
                Spacer(modifier = Modifier.size(4.dp))
                Text(
                    text = OnlineUsersCount.playingUsers.toString(),
                    color = Style.Color.background,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}

// True once the current time (at minute precision) is past the fixed cutoff date
fun canShowRemoveAdButton(): Boolean {
    // The current time is formatted to a minute string and parsed back, which drops seconds and
    // milliseconds. Both parses use the default time zone, so they compare consistently.
    val currentDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().time);
    val dateToCheck = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-08-11 18:00");
    // before is strict, so during the cutoff minute itself this returns false and becomes true
    // only from the next minute.
    return dateToCheck.before(SimpleDateFormat("yyyy-MM-dd HH:mm").parse(currentDateTime))
}
