/*
 * Draws a 24dp status strip for the home screen that shows two counters side by side, each an icon
 * tinted in the background color followed by bold 12sp text. The left half shows the online user
 * count and the right half the playing user count, both read from members accessed on
 * OnlineUsersCount itself each time View composes. Each half is a full-height Box with a centered
 * Row inside, so each icon-and-text group sits centered within its own half.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.OnlineUsersCount
import app.norvinia.ps2.norvinia.Style

class UsersStatusHome {
    private val onlineUsersCount = OnlineUsersCount()

    @Composable
    fun View() {
        // The outer Box fixes the strip height at 24dp and paints it in the primary color, which
        // the icons and text, drawn in the background color, stand out against.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .background(Style.Color.primary),
            contentAlignment = Alignment.TopStart
        ){
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){

                // Takes half of the width the Row offers and the full 24dp height; on a 360dp-wide
                // screen this Box is 180dp wide.
                Box(
                    modifier = Modifier.fillMaxWidth(0.5f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ){
                    // Centering in the half and then shifting down 1.8dp lowers the text; the
                    // icon's own -1.7dp offset pulls it back up, so the icon ends about 0.1dp
                    // below center while the text sits 1.8dp lower.
                    Row(
                        modifier = Modifier.align(Alignment.Center).offset(y = 1.8f.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ){
                        Image(
                            painter = painterResource(R.drawable.users),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).offset(y=(-1.7f).dp),
                            colorFilter = ColorFilter.tint(Style.Color.background)
                        )
                        Spacer(
                            modifier = Modifier.size(4.dp)
                        )
                        // The count is turned into a string and joined with a fixed suffix;
                        // maxLines = 1 keeps the label on one line inside the 24dp strip.
                        Text(
                            text = OnlineUsersCount.onlineUsers.toString() + " ONLINE",
                            color = Style.Color.background,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
                // Row measures its children in order, so fillMaxWidth here takes only the width
                // the first Box left over, which is the right half (180dp of 360dp in the same
                // example).
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ){
                    Row(
                        modifier = Modifier.align(Alignment.Center).offset(y = 1.8f.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ){
                        Image(
                            painter = painterResource(R.drawable.game_icon),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).offset(y=(-1.7f).dp),
                            colorFilter = ColorFilter.tint(Style.Color.background)
                        )
                        Spacer(
                            modifier = Modifier.size(4.dp)
                        )
                        // Unlike the left label, this suffix comes from a string resource, so it
                        // can vary with the app's resource configuration, such as locale.
                        Text(
                            text = OnlineUsersCount.playingUsers.toString() + " " + stringResource(
                                R.string.playing),
                            color = Style.Color.background,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
