/*
 * Function object that switches one cheat group between enabled and disabled. It never reads live
 * state: the new enabled set is derived only from the current snapshot and the on flag captured at
 * construction. That set is handed to setOn along with the shared state, lock, counters and scope.
 */
package app.norvinia.ps2.settings.views

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.norvinia.ps2.settings.cheats.PnachGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class CheatToggleAction(
    private val on: Boolean,
    private val current: CheatsState,
    private val group: PnachGroup,
    private val state: MutableState<CheatsState>,
    private val context: Context,
    private val gameFileName: String,
    private val serial: String,
    private val scope: CoroutineScope,
    private val pending: MutableIntState,
    private val lock: Mutex,
    private val active: MutableIntState,
) : () -> Unit {
    /**
     * For example, if current.enabled is {A, B} and the group is B with on true, setOn receives
     * {A}. With on false and group C, setOn receives {A, B, C}.
     */
    override fun invoke() {
        // Removes the group from the enabled set when it is on, adds it otherwise.
        setOn(
            this.state,
            this.context,
            this.gameFileName,
            this.serial,
            this.scope,
            this.pending,
            this.lock,
            this.active,
            if (this.on) this.current.enabled - this.group.name else this.current.enabled + this.group.name,
        )
    }
}
