/*
 * Draws a small fixed-height title tag: the text is in the theme background color on a
 * primary-colored box whose left corners are rounded. A TicketDetails edge canvas is placed along
 * the tag's right end in the background color.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.norvinia.Style

@Composable
fun ContentTitles(text: String) {
    // Clip comes before background, so the fill follows the shape with rounded left corners while
    // the right side stays square.
    Box(
        modifier = Modifier
            .height(20.dp)
            .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
            .background(Style.Color.primary),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 2.dp),
            color = Style.Color.background,
            fontSize = 12.5.sp,
            fontFamily = Style.Font.audiowide,
        )
        // This fills the tag's height and is aligned to its top-end corner, so the canvas gets the
        // full 20.dp height at the right end.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.TopEnd)
        ) {
            // Given the same background color as the text.
            TicketDetails().TicketEdgeCanvas(
                numberOfTriangles = 3,
                color = Style.Color.background
            )
        }
    }
}
