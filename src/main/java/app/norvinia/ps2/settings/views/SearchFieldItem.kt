package app.norvinia.ps2.settings.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R

/** The search box above the cheat list. Writes to the [query] holder (capped at 60 chars),
 *  composes the shared [CheatTextField] and closes with the standard gap. */
class SearchFieldItem(
    private val query: MutableState<String>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        val value = query.value
        // Keyed on the holder so the same callback survives recomposition. Longer input is cut,
        // not rejected: pasting 75 characters keeps the first 60.
        val onChange = remember(query) { { next: String -> query.value = next.take(60) } }
        CheatTextField(value, onChange, stringResource(R.string.settings_cheats_search), true)
        Spacer(Modifier.height(10.dp))
    }
}
