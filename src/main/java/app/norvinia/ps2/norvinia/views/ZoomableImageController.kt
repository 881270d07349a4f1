package app.norvinia.ps2.norvinia.views

import androidx.compose.runtime.mutableStateOf

/**
 * Shared by the zoomable images of one screen: [isZoom] is true while one of them is zoomed in,
 * and [resetZoom] tells them all to go back to normal size (e.g. when the shown image changes).
 */
class ZoomableImageController {
    val isZoom = mutableStateOf(false)
    private val listeners = ArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun resetZoom() {
        listeners.toList().forEach { it() }
    }
}
