package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * A missing notifications key gives an empty list, not null.
 */
data class NotificationsResponse(
    @SerializedName("notifications") val notifications: List<UserNotification> = emptyList()
)
