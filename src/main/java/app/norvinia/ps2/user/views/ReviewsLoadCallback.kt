/*
 * Retrofit callback that appends fetched user reviews to a Compose state list and sets the loaded
 * flag after success or failure.
 */
package app.norvinia.ps2.user.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.norvinia.ps2.user.UserReview
import app.norvinia.ps2.user.UserReviewsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ReviewsLoadCallback(
    private val loaded: MutableState<Boolean>,
    private val reviews: SnapshotStateList<UserReview>,
) : Callback<UserReviewsResponse> {
    override fun onFailure(call: Call<UserReviewsResponse>, t: Throwable) {
        loaded.value = true
    }

    override fun onResponse(call: Call<UserReviewsResponse>, response: Response<UserReviewsResponse>) {
        // A null body or reviews field adds nothing; the flag is still set.
        response.body()?.reviews?.let(reviews::addAll)
        loaded.value = true
    }
}
