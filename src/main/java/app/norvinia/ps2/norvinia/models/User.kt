package app.norvinia.ps2.norvinia.models

import app.norvinia.ps2.norvinia.removeAdsV2.Plan
import com.google.gson.annotations.SerializedName

/** A player's profile (user server body; also the signed-in user cached on the device). */
class User(
    @SerializedName("google_id") var googleId: String = "",
    var name: String = "",
    var username: String? = null,
    @SerializedName("image_url") var imageUrl: String = "",
    /** Subscription shown on the profile ("sub_plus", "sub_pro", "sub_premium" or null). */
    var sub: String? = null,
    var online: Boolean = false,
    var playing: Boolean = false,
    @SerializedName("game_id_playing") var gameIdPlaying: Int = 0,
    @SerializedName("boost_end_at") var boostEndAt: String? = null,
    @SerializedName("total_time_played") var totalTimePlayed: Long = 0L,
    @SerializedName("time_played_monthly") var timePlayedMonthly: Long = 0L,
    var followers: Int = 0,
    var following: Int = 0,
    var reviews: Int = 0,
    var anonym: Boolean = false,
    @SerializedName("plan_id") var planId: String? = null,
    var premium: Boolean = false,
    var plan: Plan? = null,
) {
    val isAnonym: Boolean
        get() = anonym

    val isPremiumActive: Boolean
        get() = premium

    /** The purchased plan while premium is on, else null. */
    fun myPlan(): Plan? = if (premium) plan else null
}
