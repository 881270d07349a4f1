/*
 * Gson model holding only the boost end time, kept as a raw string.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class BoostEndResponse(
    @SerializedName("boost_end_at") val boostEndAt: String? = null
)
