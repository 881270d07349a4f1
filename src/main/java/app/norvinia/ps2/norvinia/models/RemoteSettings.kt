package app.norvinia.ps2.norvinia.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/** Settings the game server hands out at start. */
class RemoteSettings(
    /** Address of the online-users (socket.io) service. */
    @SerializedName("users_online_service") var usersOnlineService: String = "",
    /** Support e-mail. */
    var email: String = "",
    /** Newest app version name. */
    @SerializedName("app_version") var appVersion: String = "",
    /** GPU-driver kill switch: `false`, `{enabled, default_on, blocked[]}` or absent. */
    @SerializedName("gpu_drivers") var gpuDrivers: JsonElement? = null,
)
