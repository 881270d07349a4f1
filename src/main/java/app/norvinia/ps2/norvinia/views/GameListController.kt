package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * State a game list shares with its owner: the two spinners, the scroll-down pill and the scroll
 * positions the list writes back (GameList, GameListV2, the Home tab).
 */
class GameListController {
    var centerLoadingVisible: MutableState<Boolean> = mutableStateOf(false)
    var bottomLoadingVisible: MutableState<Boolean> = mutableStateOf(false)
    var downVisible: MutableState<Boolean> = mutableStateOf(false)

    /** Scroll offset at which the last "more items" request was made. */
    var lastScrollEndPosition = 0
    var scrollPosition = 0
    /** Count of items up to the last one seen (GameListV2). */
    var lastVisibleItemCount = 0
}

/**
 * Scrolls one viewport down from where the last "more items" request was made, so the rows loaded
 * since show, and hides the scroll-down pill.
 */
suspend fun scrollToBottom(controller: GameListController, viewportHeight: Int, scrollState: ScrollState) {
    controller.downVisible.value = false
    scrollState.animateScrollTo((controller.lastScrollEndPosition + viewportHeight).coerceAtMost(scrollState.maxValue))
}
