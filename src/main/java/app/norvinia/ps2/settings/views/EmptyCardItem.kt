package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R

/** The "no cheats" empty state, a flat text row composing the shared [GroupedRow]. */
class EmptyCardItem(private val color: Color) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A single card (index 0 of 1), so it is drawn with both ends rounded like any one-row
        // group.
        CardRow(index = 0, count = 1) {
            GroupedRow(stringResource(R.string.settings_cheats_empty), iconColor = color)
        }
    }
}
