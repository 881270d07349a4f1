/*
 * Builds the "Enable all" row, whose click hands setOn the current enabled names plus the name of
 * every group in shown, along with the shared state holders, scope, mutex and counters.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.settings.cheats.PnachGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** "Enable all" action: adds every group in [shown] to the enabled set. Composes the shared
 *  [GroupedActionRow] with a `remember`ed onClick. */
internal class EnableAllItem(
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val gameFileName: String,
    private val current: CheatsState,
    private val shown: List<PnachGroup>,
    private val color: Color,
    private val state: MutableState<CheatsState?>,
    private val serial: String,
    private val pending: MutableIntState,
    private val active: MutableIntState,
) {

    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when scope, lock, context, gameFileName, current or shown
        // changes. The enabled collection is computed at click time from the current and shown
        // values captured here.
        val onClick = remember(scope, lock, context, gameFileName, current, shown) {
            { setOn(state, context, gameFileName, serial, scope, pending, lock, active, current.enabled + shown.map { it.name }) }
        }
        // The label comes from a string resource, and the row uses the flash icon and this item's
        // color.
        GroupedActionRow(stringResource(R.string.settings_cheats_enable_all), onClick, iconRes = R.drawable.ic_flash, color = color)
    }
}
