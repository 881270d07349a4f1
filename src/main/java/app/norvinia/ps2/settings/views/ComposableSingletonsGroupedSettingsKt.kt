package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds shared composable content with no state, so one instance serves every call.
 */
internal object ComposableSingletonsGroupedSettingsKt {

    // Empty row content.
    internal val lambda1: @Composable (RowScope.() -> Unit) = {}
}
