package app.norvinia.ps2.user.views

import androidx.compose.runtime.MutableState
import app.norvinia.ps2.user.UserReview

private fun readReviewsTabFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Setting the state's value recomposes every composable that read it.
 */
private fun writeReviewsTabFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun forwardReviewGameId(
    onOpenGame: (Int) -> Unit,
    review: UserReview,
) = onOpenGame(review.gameId)
