/*
 * Shows the empty-search message as a card row at position bulk of count, with its icon tinted in
 * the given color.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class CheatsSettingsEmptyItem(
    private val bulk: Int,
    private val count: Int,
    private val color: Color
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    CardRow(bulk, count) {
        CheatsSettingsEmptyRow(color).invoke()
    }
    }
}
