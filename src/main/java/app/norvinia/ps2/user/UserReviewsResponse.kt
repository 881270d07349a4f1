/*
 * Wraps the reviews JSON array; a missing key yields an empty list.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class UserReviewsResponse(
    @SerializedName("reviews") val reviews: List<UserReview> = emptyList()
)
