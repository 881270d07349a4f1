/*
 * Gson model of a follow reply: success flag and the resulting following state.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class FollowResponse(
    @SerializedName("success")   val success:   Boolean = false,
    @SerializedName("following") val following: Boolean = false
)
