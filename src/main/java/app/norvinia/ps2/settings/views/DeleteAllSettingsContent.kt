/*
 * Shows a single action row whose click sets deleteAllOpen to true. The row deletes nothing
 * itself; the actual deletion is left to code that observes the flag.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.norvinia.ps2.R

internal class DeleteAllSettingsContent(
    private val dangerColor: Color,
    private val deleteAllOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        val title = stringResource(R.string.settings_cheats_delete_all)
        // remember is called with no keys, so one lambda is reused across recompositions. That
        // lambda writes to the deleteAllOpen captured at the first composition.
        val onClick = remember { { deleteAllOpen.value = true } }
        GroupedActionRow(
            title = title,
            onClick = onClick,
            subtitle = stringResource(R.string.settings_cheats_delete_all_desc),
            icon = R.drawable.delete_icon,
            iconColor = dangerColor,
        )
    }
}
