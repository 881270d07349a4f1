/*
 * Wraps the cheats header content in the first card row, at position 0 of count.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.norvinia.ps2.settings.cheats.PnachGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class CheatsSettingsHeaderItem(
    private val count: Int,
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val gameFileName: String,
    private val current: CheatsState,
    private val shown: List<PnachGroup>,
    private val color: Long,
    private val stateDelegate: MutableState<CheatsState>,
    private val serial: String,
    private val pendingDelegate: MutableIntState,
    private val activeDelegate: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    // Position 0 stays fixed however many groups are shown. Both the current state snapshot and
    // its mutable holder go to the header. So do the shown groups, the pending and active
    // counters, and the scope, lock and game identifiers.
    CardRow(0, count) {
        CheatsSettingsHeaderContent(
            scope, lock, context, gameFileName, current, shown, color, stateDelegate, serial, pendingDelegate, activeDelegate
        )
    }
    }
}
