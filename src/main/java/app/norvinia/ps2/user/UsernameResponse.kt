/*
 * A success flag and a nullable username, each defaulted when its JSON key is absent.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class UsernameResponse(
    @SerializedName("success")  val success: Boolean = false,
    @SerializedName("username") val username: String? = null
)
