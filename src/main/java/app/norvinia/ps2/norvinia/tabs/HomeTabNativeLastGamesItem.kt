/*
 * Lazy list item that delegates to the home tab's last-played-games composable, forwarding the
 * callback that opens a chosen GameManager.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.norvinia.ps2.norvinia.models.GameManager

class HomeTabNativeLastGamesItem(
    private val homeTab: HomeTabNative,
    private val openGame: (gameManager: GameManager) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        homeTab.ShowLastsGamesPlayed(openGame)
    }
}
