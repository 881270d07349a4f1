package app.norvinia.ps2.norvinia.models

/** Whether a user id is connected to the online-users service. */
class UserStatus(var online: Boolean = false)

/** Reply of the legacy play-time call. */
class UserTimePlayingResponse(var success: Boolean = false)
