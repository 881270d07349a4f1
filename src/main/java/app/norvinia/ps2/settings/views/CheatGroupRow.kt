/*
 * Renders one cheat group as a CheatRow and supplies its toggle and delete callbacks. Both
 * callbacks are built inside remember, so the same instances survive recomposition until their
 * keys change. The toggle action holds the on flag and the current state as they were when it was
 * built. It is therefore rebuilt whenever those, the group, scope, lock, context or file name
 * change. The delete action only writes the group's name into toDelete; the removal itself is left
 * to whatever observes that state.
 */
package app.norvinia.ps2.settings.views

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import app.norvinia.ps2.settings.cheats.PnachGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class CheatGroupRow(
    private val group: PnachGroup,
    private val on: Boolean,
    private val color: Color,
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val gameFileName: String,
    private val current: CheatsState,
    private val state: MutableState<CheatsState>,
    private val serial: String,
    private val pending: MutableIntState,
    private val active: MutableIntState,
    private val toDelete: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // The keys include on and current so that a click computes the new enabled set from the
        // same snapshot the row was drawn with, not from a stale one.
        val onToggle = remember(scope, lock, context, gameFileName, on, current, group) {
            CheatToggleAction(
                on = on,
                current = current,
                group = group,
                state = state,
                context = context,
                gameFileName = gameFileName,
                serial = serial,
                scope = scope,
                pending = pending,
                lock = lock,
                active = active,
            )
        }
        val onDelete = remember(group) {
            CheatDeleteAction(
                group = group,
                toDelete = toDelete,
            )
        }
        CheatRow(group, on, color, onToggle, onDelete)
    }
}
