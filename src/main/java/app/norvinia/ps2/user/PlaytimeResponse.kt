/*
 * Gson maps a playtime reply: success and registration flags, the season multiplier and
 * millisecond totals, plus optional error text and a retry delay.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * With these defaults a missing key reads as false, zero or a multiplier of 1.0, so an absent
 * counter looks the same as a real zero, while nullable fields such as seasonId stay null.
 */
data class PlaytimeResponse(
    @SerializedName("success")                   val success: Boolean = false,
    @SerializedName("registered")                val registered: Boolean = false,
    @SerializedName("reason")                    val reason: String? = null,

    @SerializedName("season_id")                 val seasonId: Int? = null,
    @SerializedName("multiplier")                val multiplier: Double = 1.0,
    @SerializedName("added_ms")                  val addedMs: Long = 0L,
    @SerializedName("total_ms")                  val totalMs: Long = 0L,
    @SerializedName("requested_ms")              val requestedMs: Long = 0L,
    @SerializedName("total_time_added")          val totalTimeAdded: Long = 0L,
    @SerializedName("budget_ms_remaining")       val budgetMsRemaining: Long = 0L,
    @SerializedName("clamped")                   val clamped: Boolean = false,

    @SerializedName("error")                     val error: String? = null,
    @SerializedName("retry_after_ms")            val retryAfterMs: Long? = null
)
