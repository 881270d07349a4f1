/*
 * Supplies a reusable row-scoped composable lambda that draws nothing.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object GroupedSettingsContent {

    // Empty row content.
    internal val emptyRow: @Composable (RowScope.() -> Unit) = {}
}
