package app.norvinia.ps2.norvinia.models

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.annotations.SerializedName

/** A game review (stars and comment) or a reply to one ([parentId] != 0). */
class GameReview(
    var id: Int = 0,
    @SerializedName("game_id") var gameId: Int = 0,
    @SerializedName("parent_id") var parentId: Int = 0,
    @SerializedName("user_id") var userId: String = "",
    var name: String = "",
    var username: String? = null,
    @SerializedName("image_url") var imageUrl: String = "",
    var stars: Int = 0,
    var comment: String = "",
    var date: String = "",
    /** Set by the server when the review belongs to the user id sent with the request. */
    @SerializedName("is_mine") var mine: Boolean = false,
    var replies: List<GameReview>? = null,
    @SerializedName("total_replies") var totalReplies: Int = 0,
) {
    /** Replies as shown on screen; filled from [replies] by [seedReplies]. */
    @Transient
    var shownReplies: SnapshotStateList<GameReview> = mutableStateListOf()

    fun isMine(): Boolean = mine

    fun seedReplies() {
        @Suppress("SENSELESS_COMPARISON")
        if (shownReplies == null) shownReplies = mutableStateListOf()
        shownReplies.clear()
        replies?.let { shownReplies.addAll(it) }
    }
}

class GameReviewResponse(var reviews: List<GameReview>? = null)

/** Reply of the single-review calls; error "rating_not_found" when there is no such review. */
class GameRateResponse(
    var success: Boolean = false,
    var rate: GameReview? = null,
    var error: String? = null,
)
