/*
 * Models one user notification read from JSON by Gson, mapping snake_case keys to camelCase
 * properties. Text can arrive as plain title, subtitle and content, or as localization keys with
 * argument lists.
 */
package app.norvinia.ps2.user

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so absent keys keep them. Both loc-args lists are parsed by
 * LocArgsTypeAdapter rather than by Gson's default list handling.
 */
data class UserNotification(
    @SerializedName("id")             val id: Long = 0L,
    @SerializedName("user_google_id") val userGoogleId: String? = null,
    @SerializedName("type")           val type: String = "",
    @SerializedName("title")          val title: String? = null,
    @SerializedName("subtitle")       val subtitle: String? = null,
    @SerializedName("title_loc_key")  val titleLocKey: String? = null,
    @SerializedName("body_loc_key")   val bodyLocKey: String? = null,
    @SerializedName("title_loc_args") @JsonAdapter(LocArgsTypeAdapter::class) val titleLocArgs: List<String>? = null,
    @SerializedName("body_loc_args")  @JsonAdapter(LocArgsTypeAdapter::class) val bodyLocArgs: List<String>? = null,
    @SerializedName("content")        val content: String? = null,
    @SerializedName("viewed")         val viewed: Boolean = false,
    @SerializedName("created_at")     val createdAt: String = "",
    @SerializedName("code_status")    val codeStatus: String? = null,
    @SerializedName("game_id")        val gameId: Int? = null,
    @SerializedName("image_url")      val imageUrl: String? = null
)
