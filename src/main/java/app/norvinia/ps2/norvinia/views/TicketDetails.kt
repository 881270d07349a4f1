/*
 * Draws a sawtooth column of filled triangles along the left or right edge of a canvas.
 * TicketEdgeCanvas stretches a Canvas to full height and passes its DrawScope to
 * drawVerticalTicketEdge, which builds every triangle into one Path and fills it in a single call.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

class TicketDetails {

    @Composable
    fun TicketEdgeCanvas(
        modifier: Modifier = Modifier,
        numberOfTriangles: Int,
        color: Color,
        alignRight: Boolean = false
    ) {
        Canvas(
            modifier = modifier.fillMaxHeight()
        ) {
            drawVerticalTicketEdge(this, numberOfTriangles, color, alignRight)
        }
    }

    fun drawVerticalTicketEdge(
        drawScope: DrawScope,
        numberOfTriangles: Int,
        color: Color,
        alignRight: Boolean
    ) {
        val path = Path()
        // Each triangle's base is an equal slice of the height and its tip reaches half that
        // inward, e.g. 200px with 10 triangles gives 20px bases pointing 10px in; with zero
        // triangles the loop never runs and nothing is drawn.
        val triangleHeight = drawScope.size.height / numberOfTriangles
        for (i in 0 until numberOfTriangles) {
            val top = i * triangleHeight
            if (!alignRight) {
                path.moveTo(0f, top)
                path.lineTo(x = triangleHeight / 2, y = top + triangleHeight / 2) // To the center
                path.lineTo(x = 0f, y = top + triangleHeight) // To the left side
            } else {
                path.moveTo(x = drawScope.size.width, y = top)
                path.lineTo(x = drawScope.size.width - triangleHeight / 2, y = top + triangleHeight / 2) // To the center
                path.lineTo(x = drawScope.size.width, y = top + triangleHeight)  // To the right side
            }
        }
        // Filling closes each open triangle subpath, so no explicit close is needed.
        drawScope.drawPath(path = path, color = color)
    }
}
