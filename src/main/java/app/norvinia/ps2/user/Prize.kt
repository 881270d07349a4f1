package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * A typed prize awarded for a tournament finish, as one element of a prizes JSON array.
 * The nullable fields are optional and stay null when the backend omits them.
 */
data class Prize(
    @SerializedName("position") val position: Int = 0,
    @SerializedName("prize") val prize: String = "",
    @SerializedName("color") val color: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("value") val value: String = "",
    @SerializedName("product") val product: String = "",
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("value_local") val valueLocal: Double? = null,
    @SerializedName("winner_username") val winnerUsername: String? = null,
    @SerializedName("winner_google_id") val winnerGoogleId: String? = null,
    @SerializedName("winner_image_url") val winnerImageUrl: String? = null,
    // Epoch-millis win time.
    @SerializedName("winner_time_ms") val winnerTimeMs: Long? = null
)
