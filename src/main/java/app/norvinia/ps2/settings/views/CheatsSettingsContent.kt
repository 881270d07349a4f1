/*
 * Holds one stored lazy-list item lambda that draws only a 16 dp tall spacer.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object CheatsSettingsContent {
    /**
     * Because it lives in an object, every caller reuses this same lambda instance.
     */
    internal val gapItem: @Composable (LazyItemScope.() -> Unit) = { Spacer(modifier = Modifier.height(16.dp)) }
}
