/*
 * Builds the disable-all action row from three parts: a localized title, a click handler that
 * calls cheatsSettingsSetOn with an empty set as its last argument, and a small x icon in the
 * given color.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal class CheatsSettingsDisableAllRow(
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
    operator fun invoke() {
    val s = stringResource(R.string.settings_cheats_disable_all)
    // The handler is kept across recompositions and rebuilt only when scope, lock, context or
    // gameFileName change. Its other captured values are the ones present when it was last built.
    val function = remember(scope, lock, context, gameFileName) {
        { cheatsSettingsSetOn(stateDelegate, context, gameFileName, serial, scope, pendingDelegate, lock, activeDelegate, emptySet()) }
    }
    GroupedActionRow(
        s, function, null, R.drawable.ic_small_x, color
    )
    }
}
