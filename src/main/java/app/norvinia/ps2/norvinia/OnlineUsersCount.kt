/*
 * Reports this user's presence to a Socket.IO service and collects the global online and playing
 * counts. setUserOnline picks a user id: the signed-in user's Google id, a stored anonymous id, or
 * a new one that the server reports as not online. connect then resolves the service URL from
 * preferences or remote settings, waiting for the settings if needed, and connectPassed opens the
 * socket. "onlineCount" events write into companion Compose state shared by every instance.
 * startPlaying and stopPlaying send events only after a first count has arrived.
 */
package app.norvinia.ps2.norvinia

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import app.norvinia.ps2.norvinia.models.UserStatus
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnlineUsersCount: ViewModel() {
    /**
     * Blocks repeated setUserOnline calls until setUserOffline; the remote-settings listener also
     * checks it and skips connecting if the user went offline meanwhile.
     */
    var called = false
    /**
     * Becomes true on the first valid "onlineCount" event, not when the socket connects.
     */
    private var isOnline = false
    private var socket: Socket? = null
    private var userId: String? = null
    private var waitingForSettings = false

    /**
     * Traced from 0, the listeners are first notified on the fifth update with per-game data and
     * then on every fourth: the check runs before the increment and uses a strict greater-than
     * against 3.
     */
    private var updateCount = 0
    private val limitToUpdate = 3

    private val onConnect: Emitter.Listener = Emitter.Listener {
    }
    private val onOnlineCount: Emitter.Listener = Emitter.Listener { args ->
        if (args.isNotEmpty()) {
            try {
                // A missing or non-numeric count throws before any state changes, and the outer
                // catch logs it.
                val online = args[0] as Number
                val playing = args[1] as Number
                isOnline = true
                onlineUsers = online.toInt()
                playingUsers = playing.toInt()
                // The per-game list is optional; without it only the two totals are updated.
                if (args.size < 3) return@Listener
                try {
                    // Errors in the per-game part are swallowed by the inner catch, and the totals
                    // read above are kept.
                    val games = JSONArray(args[2].toString())
                    playingByGame.clear()
                    for (i in 0 until games.length()) {
                        val item = games.getJSONObject(i)
                        val gameId = item.getInt("game_id")
                        val gamePlaying = item.getInt("playing")
                        playingByGame[gameId] = gamePlaying
                    }
                    // Listeners are only notified every few updates
                    if (updateCount > limitToUpdate) {
                        notifyPlayingByGameListeners()
                        updateCount = 0
                    }
                    updateCount++
                } catch (_: Exception) {
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    private val onDisconnect: Emitter.Listener = Emitter.Listener {
    }

    fun setUserOnline(context: Context) {
        if (isOnline || called) return
        called = true
        // Reuses an id from an earlier call so the id lookup is not repeated after going offline
        // and online again.
        if (userId != null) { connect(context); return }
        val user = AppSettings.getUser(context)
        if (user == null) {
            val id = SharedPreferencesManager.getString(context, "anonymous_user_id")
            if (id != null) { userId = id; connect(context); return }
            getUnusedUserId { userId ->
                SharedPreferencesManager.setString(context, "anonymous_user_id", userId)
                this.userId = userId
                connect(context)
            }
            return
        }
        userId = user.googleId
        connect(context)
    }

    fun connect(context: Context) {
        val serviceURL = SharedPreferencesManager.getString(context, "USERS_ONLINE_SERVICE_URL_KEY")
        // A URL cached in preferences takes precedence over the remote settings.
        if (serviceURL != null) { connectPassed(serviceURL); return }
        if (AppSettings.remoteSettingsLoaded) {
            SharedPreferencesManager.setString(
                context,
                "USERS_ONLINE_SERVICE_URL_KEY",
                AppSettings.remoteSettings!!.usersOnlineService
            )
            connectPassed(AppSettings.remoteSettings!!.usersOnlineService)
        } else {
            // At most one settings listener is added while waiting; it keeps the application
            // context rather than the passed one.
            if (!waitingForSettings) {
                waitingForSettings = true
                val appContext = context.applicationContext
                AppSettings.remoteSettingsListener += {
                    if (waitingForSettings) {
                        waitingForSettings = false
                        SharedPreferencesManager.setString(
                            appContext,
                            "USERS_ONLINE_SERVICE_URL_KEY",
                            AppSettings.remoteSettings!!.usersOnlineService
                        )
                        // Connects only if setUserOffline has not run since the wait began.
                        if (called) connectPassed(AppSettings.remoteSettings!!.usersOnlineService)
                    }
                }
            }
        }
    }

    fun connectPassed(serviceURL: String) {
        val options = IO.Options()
        // The user id travels in the connection query string; forceNew opens a separate connection
        // for each call.
        options.query = "userId=$userId"
        options.forceNew = true
        options.reconnection = true
        options.transports = arrayOf("polling", "websocket")
        socket = IO.socket(serviceURL, options)
        socket?.on(Socket.EVENT_CONNECT, onConnect)
        socket?.on("onlineCount", onOnlineCount)
        socket?.on(Socket.EVENT_DISCONNECT, onDisconnect)
        socket?.connect()
    }

    /**
     * Clearing called lets a later setUserOnline connect again; the listeners are removed before
     * disconnecting, so no count updates arrive afterwards.
     */
    fun setUserOffline() {
        isOnline = false
        called = false
        socket?.off(Socket.EVENT_CONNECT, onConnect)
        socket?.off("onlineCount", onOnlineCount)
        socket?.off(Socket.EVENT_DISCONNECT, onDisconnect)
        socket?.disconnect()
    }

    fun startPlaying(gameId: Int, title: String) {
        // Events are dropped until the first count has arrived.
        if (!isOnline) return
        val jsonObject = JSONObject()
        jsonObject.put("userId", userId)
        jsonObject.put("gameId", gameId)
        jsonObject.put("title", title)
        socket?.emit("startPlaying", jsonObject)
    }

    fun stopPlaying() {
        if (!isOnline) return
        val jsonObject = JSONObject()
        jsonObject.put("userId", userId)
        socket?.emit("stopPlaying", jsonObject)
    }

    /**
     * Retries until it has an id that the server reports as not online: an empty body or a network
     * failure retries after 1 s on the main looper, and an id already online retries at once with
     * a new random id.
     */
    fun getUnusedUserId(onUserId: (String) -> Unit) {
        val newUserId = Utils.generateRandomId()
        ApiInterface.socketio().getUserStatus(newUserId).enqueue(object : Callback<UserStatus> {
            override fun onResponse(call: Call<UserStatus>, response: Response<UserStatus>) {
                val res = response.body()
                if (res == null) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({ getUnusedUserId(onUserId) }, 1000)
                    return
                }
                if (res.online) {
                    getUnusedUserId(onUserId)
                    return
                }
                onUserId(newUserId)
            }

            override fun onFailure(call: Call<UserStatus>, t: Throwable) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ getUnusedUserId(onUserId) }, 1000)
            }

        })
    }

    companion object {
        /**
         * Kept in the companion so every instance and composable reads the same counts, and
         * Compose recomposes when they change.
         */
        private var onlineUsersState = mutableIntStateOf(0)
        var onlineUsers: Int
            get() = onlineUsersState.intValue
            set(value) {
                onlineUsersState.intValue = value
            }
        private var playingUsersState = mutableIntStateOf(0)
        var playingUsers: Int
            get() = playingUsersState.intValue
            set(value) {
                playingUsersState.intValue = value
            }
        /**
         * Listeners receive this map itself, not a copy, so they see later changes to it.
         */
        val playingByGame = mutableStateMapOf<Int, Int>()
        private val onPlayingByGameListeners = mutableListOf<(Map<Int, Int>) -> Unit>()
        @Suppress("unused")
        fun addOnPlayingByGameListener(listener: (Map<Int, Int>) -> Unit) {
            onPlayingByGameListeners += listener
        }
        fun removeOnPlayingByGameListener(listener: (Map<Int, Int>) -> Unit) {
            onPlayingByGameListeners -= listener
        }
        private fun notifyPlayingByGameListeners() {
            for (listener in onPlayingByGameListeners) {
                listener(playingByGame)
            }
        }
    }
}
