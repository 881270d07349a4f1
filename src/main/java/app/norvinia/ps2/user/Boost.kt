/*
 * Gson model of boost state: whether active and its end time.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class Boost(
    @SerializedName("active")  val active: Boolean = false,
    @SerializedName("end_at")  val endAt: String? = null
)
