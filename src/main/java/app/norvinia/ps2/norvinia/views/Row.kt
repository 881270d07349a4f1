package app.norvinia.ps2.norvinia.views

import androidx.compose.ui.layout.Placeable

/**
 * A single line of placeables laid out side by side with the given horizontal gap between them.
 */
internal class Row(val placeables: List<Placeable>, val horizontalGapPx: Int) {

    /**
     * Gaps go only between items, e.g. widths 10, 20, 30 with gap 4 give 68.
     */
    val width: Int by lazy(LazyThreadSafetyMode.NONE) {
        (placeables.sumOf { it.width }) + ((placeables.size - 1) * horizontalGapPx)
    }

    /**
     * An empty row has height 0.
     */
    val height: Int by lazy(LazyThreadSafetyMode.NONE) { placeables.maxOfOrNull { it.height } ?: 0 }
}
