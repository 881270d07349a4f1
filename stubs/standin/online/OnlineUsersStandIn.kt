// Stand-in for the online-users service (the socket.io server app.norvinia.ps2.norvinia.
// OnlineUsersCount connects to), which cannot be reached here. A netty-socketio server on
// 127.0.0.1: a client connects with the query userId=<id>; "startPlaying" {userId, gameId, title}
// and "stopPlaying" {userId} mark what it plays. After every change it sends every client
// "onlineCount" with [online users, players, "[{game_id, playing}]"] (the third as a JSON text).
// The game server stand-in answers users/status from isOnline().
package standin.online

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class OnlineUsersStandIn(private val requestedPort: Int = DEFAULT_PORT) {
    private var server: SocketIOServer? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "online-users-stand-in").apply { isDaemon = true } }
    /** Connected clients (session) → user id. */
    private val sessions = ConcurrentHashMap<UUID, String>()
    /** User id → game played. */
    private val playing = ConcurrentHashMap<String, Int>()

    val port: Int get() = server?.configuration?.port ?: requestedPort

    /** Address for the users_online_service remote setting. */
    val url: String get() = "http://127.0.0.1:$port"

    /** Distinct users connected now. */
    val onlineUsers: Int get() = sessions.values.toSet().size

    val playingUsers: Int get() = playing.size

    fun isOnline(userId: String): Boolean = userId in sessions.values

    @Synchronized
    fun start(): OnlineUsersStandIn {
        if (server != null) return this
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            port = if (requestedPort == 0) freePort() else requestedPort
        }
        val s = SocketIOServer(config)
        s.addConnectListener { client ->
            sessions[client.sessionId] = userId(client)
            // Sent once the connection is complete: an event sent from inside this listener
            // reaches socket.io 4 clients with the event name as an extra first argument. A slow
            // client can still take the first one so; the second, a second later, reaches it whole.
            timer.schedule({ broadcast() }, 100, TimeUnit.MILLISECONDS)
            timer.schedule({ broadcast() }, 1000, TimeUnit.MILLISECONDS)
        }
        s.addDisconnectListener { client ->
            val userId = sessions.remove(client.sessionId)
            if (userId != null && userId !in sessions.values) playing.remove(userId)
            broadcast()
        }
        s.addEventListener("startPlaying", Map::class.java) { client, data, _ ->
            val gameId = (data["gameId"] as? Number)?.toInt() ?: (data["gameId"] as? String)?.toIntOrNull()
            if (gameId != null) playing[sessions[client.sessionId] ?: data["userId"].toString()] = gameId
            broadcast()
        }
        s.addEventListener("stopPlaying", Map::class.java) { client, data, _ ->
            playing.remove(sessions[client.sessionId] ?: data["userId"].toString())
            broadcast()
        }
        s.start()
        server = s
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        sessions.clear()
        playing.clear()
    }

    private fun userId(client: SocketIOClient): String =
        client.handshakeData.getSingleUrlParam("userId")?.takeIf { it.isNotEmpty() } ?: client.sessionId.toString()

    private fun broadcast() {
        val byGame = playing.values.groupingBy { it }.eachCount()
        val games = byGame.entries.joinToString(",", "[", "]") { """{"game_id":${it.key},"playing":${it.value}}""" }
        server?.broadcastOperations?.sendEvent("onlineCount", onlineUsers, playingUsers, games)
    }

    companion object {
        const val DEFAULT_PORT = 8090

        private fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

        /** Arguments: [port (8090)]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = OnlineUsersStandIn(args.getOrNull(0)?.toIntOrNull() ?: DEFAULT_PORT).start()
            println("online-users stand-in: ${s.url}")
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
            Thread.currentThread().join()
        }
    }
}
