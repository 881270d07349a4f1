/*
 * Gson model for replies that carry only a success flag, which defaults to false.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class SuccessResponse(
    @SerializedName("success") val success: Boolean = false
)
