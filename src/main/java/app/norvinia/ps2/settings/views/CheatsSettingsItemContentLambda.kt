/*
 * Renders one cheat group of a lazy list by index. It looks up the group, checks whether the
 * group's name is in the enabled set of the current snapshot, and places the group's row in a card
 * at an offset position.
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

internal class CheatsSettingsItemContentLambda(
    private val items: List<PnachGroup>,
    private val current: CheatsState,
    private val bulk: Int,
    private val count: Int,
    private val color: Long,
    private val coroutineScope: CoroutineScope,
    private val lock: Mutex,
    private val context: Context,
    private val gameFileName: String,
    private val stateDelegate: MutableState<CheatsState>,
    private val serial: String,
    private val pendingDelegate: MutableIntState,
    private val activeDelegate: MutableIntState,
    private val toDeleteDelegate: MutableState<PnachGroup?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
    val group = items[index]
    // Membership is tested by name against the snapshot in current, not the live state holder.
    val contains = current.enabled.contains(group.name)
    // Card positions start at bulk, so with bulk 2, index 0 takes position 2 and index 3 takes
    // position 5.
    CardRow(bulk + index, count) {
        CheatsSettingsItemRow(
            group, contains, color, coroutineScope, lock, context, gameFileName, current, stateDelegate, serial, pendingDelegate, activeDelegate, toDeleteDelegate
        )
    }
    }
}
