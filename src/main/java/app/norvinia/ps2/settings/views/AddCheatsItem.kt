/*
 * Renders the "Add cheats" settings group (add icon and localized title) and places
 * AddCheatsActions inside it, forwarding every constructor value by name. The instance keeps the
 * scope, mutex, import launcher and state holders so a lazy list item can call it like a function.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** The "Add cheats" card (add icon + title) holding the import actions. */
internal class AddCheatsItem(
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val unlabeledName: String,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fetching: MutableState<Boolean>,
    private val serial: String?,
    private val pending: MutableIntState,
    private val state: MutableState<CheatsState?>,
    private val active: MutableIntState,
    private val pasteOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The system palette color is read once and used as both the group accent and the actions'
        // sys color, so the card and its actions match.
        val sys = SettingsPalette.system
        SettingsGroup(
            title = stringResource(R.string.settings_cheats_add_title),
            iconRes = R.drawable.add_ic, accent = sys,
        ) {
            // The MutableState and MutableIntState holders passed here are the caller's own
            // objects, so anything the actions write to them is seen outside this card.
            AddCheatsActions(
                scope = scope, lock = lock, context = context,
                unlabeledName = unlabeledName, sys = sys,
                importLauncher = importLauncher, fetching = fetching,
                serial = serial, pending = pending, state = state,
                active = active, pasteOpen = pasteOpen,
            )
        }
    }
}
