/*
 * Lazy-list item that shows the cheats warning in the color it was given, and keeps no state of
 * its own.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CheatWarningItem(private val color: Color) {
    @Composable
    fun LazyItemScope.Content() {
        CheatsWarning(color)
    }
}
