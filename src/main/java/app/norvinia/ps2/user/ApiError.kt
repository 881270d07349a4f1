/*
 * Gson model of an API error body: message text and numeric code.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("error") val error: String? = null,
    @SerializedName("code")  val code: Int      = 0
)
