/*
 * Draws two small Compose pieces: a full-width bar whose right edge tapers to a vertically
 * centered notch, and a crown icon on a round badge. NotchConnector builds its drawing lambda once
 * per set of inputs and hands it to a Canvas sized to the given height.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.norvinia.ps2.R
import app.norvinia.ps2.Style

@Composable
fun NotchConnector(
    modifier: Modifier = Modifier,
    color: Color,
    height: Dp,
    notchHeight: Dp,
    depth: Dp = 8.dp
) {
    // Keyed on all four inputs, so the same lambda is kept across recompositions until one of them
    // changes.
    val onDraw = remember<DrawScope.() -> Unit>(color, height, notchHeight, depth) {
        {
            val h = height.toPx()
            val nh = notchHeight.toPx()
            // Centers the notch: with height 40px and notchHeight 16px, nTop = (40 - 16) / 2 = 12
            // and nBottom = 28.
            val nTop = (h - nh) / 2f
            val nBottom = nTop + nh
            val d = depth.toPx()

            val w = size.width // safe inside DrawScope

            // The body stops at depth short of the right edge and slants out to full width only
            // between nTop and nBottom, forming the point.
            val rightX = w - d
            val path = androidx.compose.ui.graphics.Path().apply {
                moveTo(0f, 0f)        // top-left
                lineTo(rightX, 0f)     // top-right start of notch
                lineTo(w, nTop)        // notch tip up
                lineTo(w, nBottom)     // notch tip down
                lineTo(rightX, h)      // end of notch
                lineTo(0f, h)          // bottom-left
                close()
            }

            drawPath(path, color)
        }
    }

    // The path uses the height parameter rather than size.height, so this modifier keeps the
    // drawing and the canvas the same height.
    Canvas(
        modifier = modifier
            .height(height)
            .fillMaxWidth(),
        onDraw = onDraw
    )
}

@Composable
fun CrownIcon() {
    // A 20dp icon on a 26dp circle leaves a 3dp ring of primary color on each side.
    Box(
        modifier = Modifier
            .padding(bottom = 3.dp)
            .size(26.dp)
            .background(Style.Color.primary, shape = androidx.compose.foundation.shape.CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_crown),
            contentDescription = "star",
            modifier = Modifier.size(20.dp),
            tint = Style.Color.background
        )
    }
}
