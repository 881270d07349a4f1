/*
 * Supplies a column-scoped composable that shows a centered, bold, red text notice read from a
 * string resource.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style

object GameControllerContent {
    /**
     * The resource's first character is title-cased at draw time, so a resource that starts
     * lowercase still shows capitalized. Full width lets the centered alignment place the text in
     * the middle of the column.
     */
    internal val noGamepadsNotice: @Composable (ColumnScope.() -> Unit) = {
        Text(
            stringResource(R.string.settings_not_found_gamepads).replaceFirstChar { it.titlecase() },
            modifier = Modifier.fillMaxWidth(),
            color = Style.Color.red2,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
