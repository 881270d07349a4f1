/*
 * Shows a centered error message with an image and a reload button; tapping the button calls
 * onReload, and the screen keeps no state, so retrying and deciding when to show it are left to
 * the caller.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style

@Composable
fun ErrorLoadGames(
    onReload: () -> Unit
) {
    // Fills the available space so the column can be centered with align.
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // The fixed 200 dp width makes the message wrap inside it and, through fillMaxWidth, sets
        // the button's width.
        Column (
            modifier = Modifier
                .width(200.dp)
                .align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 42 dp corner radius on an 82 dp square exceeds half the side, so the image is
            // clipped to a circle.
            Image(
                painter = painterResource(R.drawable.error),
                contentDescription = null,
                modifier = Modifier
                    .size(82.dp)
                    .clip(RoundedCornerShape(42.dp))
            )

            Text(
                stringResource(R.string.error_load_games),
                modifier = Modifier,
                color = Style.Color.textColor,
                textAlign = TextAlign.Center
            )

            // Padding first adds a 6 dp gap outside the button, clip before background rounds the
            // fill, and clickable after clip keeps the ripple inside the rounded shape.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth()
                    .height(30.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Style.Color.primary)
                    .clickable(onClick = onReload::invoke)
            ) {
                // Centered within the 30 dp tall button area.
                Text(
                    stringResource(R.string.reload),
                    modifier = Modifier
                        .align(Alignment.Center),
                    color = Style.Color.darkTextColor,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
