/*
 * Wraps the summary of the whole game list as a lazy-list item's content.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.norvinia.ps2.user.mygames.MyGame

class GameSummaryItem(
    private val list: List<MyGame>,
) {
    @Composable
    fun LazyItemScope.Content() {
        MyGamesSummary(list)
    }
}
