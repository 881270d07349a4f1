/*
 * Shows an image loaded through Coil's AsyncImage that can be zoomed by pinch or double-tap and
 * panned while zoomed. Zoom, pan offset and rotation sit in remembered Compose state. The
 * transform gesture handler and the double-click handler write that state, and the offset and
 * graphicsLayer modifiers read it to place and scale the image. The shared controller's isZoom
 * flag is kept equal to whether zoom exceeds 1. The listener registered here resets the view when
 * the controller calls it.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun ZoomableImage(
    modifier: Modifier,
    model: Any,
    contentDescription: String? = null,
    sideInset: Dp = 96.dp,
    zoomableImageController: ZoomableImageController,
) {
    var rotation by remember { mutableStateOf(0f) }
    // Gestures keep zoom within 1 to 4, and a double-tap sets it to 2.5.
    var zoom by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }

    // Pan is bounded by the screen width minus the side inset, and by the screen height
    val configuration = LocalConfiguration.current
    // For example, a screenWidthDp of 392 gives 392 - 96 = 296dp of width for the pan bound.
    val screenWidth = configuration.screenWidthDp.dp - sideInset
    val screenHeight = configuration.screenHeightDp.dp

    // Reset zoom when the controller notifies its listeners (one listener while shown)
    DisposableEffect(zoomableImageController) {
        // The listener acts only while isZoom is true, so calling it on an unzoomed image changes
        // nothing.
        val listener = {
            if (zoomableImageController.isZoom.value) {
                zoomableImageController.isZoom.value = false
                zoom = 1f
                offsetX = 0f
                offsetY = 0f
            }
        }
        zoomableImageController.addListener(listener)
        // Removing the listener on dispose stops the controller from writing state of a composable
        // that has left composition.
        onDispose { zoomableImageController.removeListener(listener) }
    }

    val interaction = remember { MutableInteractionSource() }

    val gestureModifier = modifier
        .fillMaxWidth()
        .combinedClickable(
            interactionSource = interaction,
            indication = null,
            onDoubleClick = {
                if (zoom > 1f) {
                    zoomableImageController.isZoom.value = false
                    zoom = 1f
                    offsetX = 0f
                    offsetY = 0f
                } else {
                    // Offsets are not touched here because at zoom 1 every path has already set
                    // them to 0.
                    zoomableImageController.isZoom.value = true
                    zoom = 2.5f
                }
            },
            onClick = { /* no-op */ }
        )

    Box(modifier = gestureModifier, contentAlignment = Alignment.TopStart) {
        val layerModifier = Modifier
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .graphicsLayer(scaleX = zoom, scaleY = zoom, rotationZ = rotation)
            .pointerInput(Unit) {
                // The pinch factor multiplies zoom, and the result is clamped. For example, 2.5 ×
                // 2 = 5 is clamped to 4.
                detectTransformGestures { _, pan, zoomChange, _ ->
                    zoom = (zoom * zoomChange).coerceIn(1f, 4f)
                    zoomableImageController.isZoom.value = zoom > 1f
                    if (zoom > 1f) {
                        // The pointerInput comes after graphicsLayer, so pan arrives in unscaled
                        // layer coordinates. Multiplying by zoom turns a 10px drag at zoom 2 into
                        // 20px on screen.
                        val dx = pan.x * zoom
                        val dy = pan.y * zoom
                        // This converts degrees to radians so the pan vector can be rotated by the
                        // layer's rotation.
                        val theta = rotation * Math.PI / 180.0
                        // The offset is clamped to ±zoom × width in pixels. For example, zoom 2
                        // with 296dp at density 3 gives ±1776px.
                        offsetX = (offsetX +
                                (dx * cos(theta) - dy * sin(theta)).toFloat())
                            .coerceIn(-(zoom * screenWidth.toPx()), screenWidth.toPx() * zoom)
                        offsetY = (offsetY +
                                (dx * sin(theta) + dy * cos(theta)).toFloat())
                            .coerceIn(-(zoom * screenHeight.toPx()), screenHeight.toPx() * zoom)
                    } else {
                        // Back at zoom 1, the image snaps back to its unpanned position.
                        offsetX = 0f; offsetY = 0f
                    }
                }
            }
            .fillMaxWidth()

        // ContentScale.Fit fits the image inside its bounds. The offset is applied before the
        // scale from layerModifier.
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = layerModifier,
            contentScale = ContentScale.Fit,
        )
    }
}
