package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R

/** The placeholder shown when no game is loaded — a flat text row, composing the shared
 *  [GroupedRow]. */
class NoGameCardItem(private val color: Color) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Index 0 of a count of 1 draws this row as a single standalone card.
        CardRow(index = 0, count = 1) {
            GroupedRow(stringResource(R.string.settings_cheats_no_game), iconColor = color)
        }
    }
}
