package app.norvinia.ps2.user

import com.google.gson.annotations.SerializedName

/**
 * A missing notifications key gives an empty list, not null.
 */
data class NotificationsResponse(
    @SerializedName("notifications") val notifications: List<UserNotification> = emptyList(),
    @SerializedName("user") val user: NotificationsUser? = null,
    @SerializedName("last_viewed_quantity") val lastViewedQuantity: Int? = null
)

/** The account's notification count; the unread count is this minus lastViewedQuantity. */
data class NotificationsUser(
    @SerializedName("unread_notifications") val unreadNotifications: Int? = null
)
