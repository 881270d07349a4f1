/*
 * Supplies two stored composable lambdas: a centered, dimmed column text notice, and a row slot
 * that draws nothing. Both are held in an object, so every caller shares one instance of each.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style

internal object MemoryCardSettingsContent {

    /**
     * The third text color at half alpha, full width and 8 dp vertical padding make this read as a
     * muted, centered placeholder line.
     */
    internal val emptyCardNotice: @Composable (ColumnScope.() -> Unit) = {
        Text(
            text                = stringResource(R.string.settings_memcard_empty),
            modifier            = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color               = Style.Color.textColor3.copy(alpha = 0.5f),
            fontSize            = 14.sp,
            textAlign           = TextAlign.Center,
        )
    }

    // Empty row content.
    internal val emptyRow: @Composable (RowScope.() -> Unit) = {}
}
