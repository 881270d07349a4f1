package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.cheats.PnachGroup

/** Page header with a status summary ("N codes · M enabled") built from the game's [groups]
 *  and the [active] count. Composes the shared [CheatsHeader]. */
class CheatsHeaderItem(
    private val groups: List<PnachGroup>,
    private val serial: String?,
    private val color: Color,
    private val active: MutableIntState,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Each subtitle part is dropped when absent, and an empty join becomes null so no subtitle
        // line is shown. For example, 12 groups and 3 active give "12 codes · 3 enabled".
        CheatsHeader(
            title = stringResource(R.string.settings_cheats_title),
            subtitle = listOfNotNull(
                groups.takeIf { it.isNotEmpty() }
                    ?.let { pluralStringResource(R.plurals.settings_cheats_count, it.size, it.size) },
                // only when a serial is known and the active count is not negative.
                serial?.takeIf { active.intValue >= 0 }?.let {
                    // The count is passed both to choose the plural form and as the format
                    // argument.
                    pluralStringResource(R.plurals.settings_cheats_active, active.intValue, active.intValue)
                },
            ).joinToString(" \u00b7 ").ifEmpty { null },
            icon = R.drawable.ic_unlock, accent = color,
        )
    }
}
