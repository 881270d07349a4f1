/*
 * Gson model of an auth reply: ok flag, optional error text, token string and optional User.
 */
package app.norvinia.ps2.user

import app.norvinia.ps2.norvinia.models.User

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("ok")    val ok: Boolean = false,
    @SerializedName("error") val error: String? = null,
    @SerializedName("token") val token: String = "",
    @SerializedName("user")  val user: User? = null
)
