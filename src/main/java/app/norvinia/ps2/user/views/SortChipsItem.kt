/*
 * Lazy-list item showing sort chips; picking a chip writes it into the shared sort state, so
 * readers of that state recompose with the new selection.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SortChipsItem(
    private val sortState: MutableState<MyGamesSort>,
) {
    @Composable
    fun LazyItemScope.Content() {
        MyGamesSortChips(
            selected = sortState.value,
            onSelected = { sortState.value = it },
        )
    }
}
