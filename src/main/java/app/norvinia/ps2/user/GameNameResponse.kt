/*
 * Gson model whose only field is a nullable game title.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

data class GameNameResponse(@SerializedName("title") val title: String? = null)
