/*
 * Places the disable-all action inside a card row for a lazy list of cheat groups. The coroutine
 * scope, the lock and every shared state holder are passed to that row unchanged.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class CheatsSettingsBulkItem(
    private val bulk: Int,
    private val count: Int,
    private val scope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val gameFileName: String,
    private val color: Long,
    private val stateDelegate: MutableState<CheatsState>,
    private val serial: String,
    private val pendingDelegate: MutableIntState,
    private val activeDelegate: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    // The card position is one before bulk, so with bulk 3 this row sits at position 2.
    CardRow(bulk - 1, count) {
        CheatsSettingsDisableAllRow(
            scope, lock, context, gameFileName, color, stateDelegate, serial, pendingDelegate, activeDelegate
        ).invoke()
    }
    }
}
