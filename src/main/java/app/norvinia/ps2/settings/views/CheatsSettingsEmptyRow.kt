/*
 * Renders one grouped row titled with the localized empty-search text, with only its icon color
 * set by the caller.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R

class CheatsSettingsEmptyRow(private val color: Color) {
    @Composable
    operator fun invoke() {
    GroupedRow(
        title = stringResource(R.string.settings_cheats_search_empty),
        iconColor = color
    )
    }
}
