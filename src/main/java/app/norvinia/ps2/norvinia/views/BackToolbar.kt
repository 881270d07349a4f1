/*
 * Builds the toolbar for secondary screens as one full-width Box in the primary color, holding
 * three stacked layers. The first is a centered logo made of an icon over a subtitle. The second
 * is a start-aligned row with a back button that finishes the given Activity. The third is an
 * end-aligned row with premium, user and settings buttons, composed only when showActions is true.
 * Navigation uses either the passed activity or the composition's context.
 */
package app.norvinia.ps2.norvinia.views

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.SettingsActivity
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.user.UserActivity

@Composable
fun BackToolbar(
    activity: Activity,
    showActions: Boolean = true,
    showUser: Boolean = true
) {
    // Holds the composition's context, which resolves the string resources and starts
    // UserActivity, while the explicit activity parameter handles finishing and launching
    // settings.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .height(Style.Size.mainToolbarHeight)
            .fillMaxWidth()
            .background(color = Style.Color.primary)
    ) {
        // Fixes the logo at 80dp wide and centers it on the whole bar. The side rows are declared
        // later in the same Box, so where they overlap the logo they are drawn on top of it.
        Box(
            modifier = Modifier
                .width(80.dp)
                .fillMaxHeight()
                .align(Alignment.Center)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Draws the icon 1dp lower through an offset, which shifts the drawing without
                // changing the space the Column gives it.
                Box(
                    modifier = Modifier.absoluteOffset(0.dp, 1.dp)
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.icon),
                        contentDescription = context.getString(R.string.icon),
                        modifier = Modifier.size(34.dp),
                        colorFilter = ColorFilter.tint(color = Style.Color.darkTextColor)
                    )
                }

                // The 1.5dp end padding moves the subtitle's center slightly left of the icon's
                // axis, and the zero offset leaves the position unchanged.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(15.dp)
                        .padding(start = 0.dp, top = 0.dp, end = 1.5.dp, bottom = 0.dp)
                        .absoluteOffset(0.dp, 0.dp)
                ) {
                    Text(
                        text = context.getString(R.string.subtitle),
                        modifier = Modifier.align(Alignment.Center),
                        color = Style.Color.darkTextColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Style.Font.psFont
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.CenterStart),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Always shows the back button, whose finish() call closes this activity and returns
            // to whatever is below it on the task stack.
            ToolbarButton(
                showButton = true,
                iconRes = R.drawable.back_icon,
                highlighted = false,
                onClick = { activity.finish() }
            )
            // Composes the bell only together with the action row, and always with showButton set
            // to false.
            if (showActions) {
                ToolbarNotificationBell(activity, showButton = false, highlighted = false)
            }
            // Shows the online count whatever the flags are.
            UsersOnlineCount()
        }

        if (showActions) {
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ToolbarPremiumButton()
                // Sits inside the showActions branch, so showUser has no effect when showActions
                // is false.
                if (showUser) {
                    ToolbarUserButton(
                        showButton = true,
                        onClick = { UserActivity.start(context) }
                    )
                }
                // Opens settings with an explicit Intent from the given activity, which stays on
                // the back stack, unlike the back button that finishes it.
                ToolbarButton(
                    showButton = true,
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
}
