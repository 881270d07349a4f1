/*
 * Lazy-list item showing the cheat deletion settings group, with its title and icon drawn in the
 * palette's danger color. The group holds the delete-all row.
 */
package app.norvinia.ps2.settings.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.norvinia.ps2.R

internal class DeleteAllItem(private val deleteAllOpen: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        val danger = SettingsPalette.danger
        SettingsGroup(
            title = stringResource(R.string.settings_cheats_delete),
            iconRes = R.drawable.delete_icon,
            iconColor = danger,
        ) {
            // The shared deleteAllOpen flag is passed through so that clicking the row can set it.
            DeleteAllSettingsContent(danger, this@DeleteAllItem.deleteAllOpen).run { Content() }
        }
    }
}
