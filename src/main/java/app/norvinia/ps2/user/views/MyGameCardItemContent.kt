/*
 * Shows the save at a given index of a fixed list as a SaveThumb, passing a click callback bound
 * to that save; index must lie within the list's bounds.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.norvinia.ps2.user.mygames.MyGameSave

class MyGameCardItemContent(
    private val items: List<MyGameSave>,
    private val onSave: (MyGameSave) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val save = items[index]
        // Keying remember on onSave and save reuses the same click lambda across recompositions
        // until either value changes.
        SaveThumb(save, remember(onSave, save) { { onSave(save) } })
    }
}
