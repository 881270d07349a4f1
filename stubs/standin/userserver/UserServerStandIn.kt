// Stand-in for the app's user server (the host behind app.norvinia.ps2.user.UserApi: accounts,
// sessions, profiles, follows, seasons and prizes, redeem codes, boosts, notifications, play
// time), which cannot be reached here. A small HTTP server on 127.0.0.1 that answers every UserApi
// call. It starts from the data file userserver.json beside this file (a few players with their
// games and reviews, the current season, its prizes, the next season, past seasons and a few
// valid redeem codes) and keeps everything the app sends in memory:
// - auth/google takes the sign-in stand-in's unsigned tokens (standin.signin.GoogleSignInStandIn:
//   iss "standin", sub = the account id) and opens a session: a bearer token that expires after
//   session_ttl_hours ([sessionTtlMs]); calls that need a session answer 401 without a live one.
// - usernames: 3-25 of [A-Za-z0-9_.-] with a letter; error codes 1 empty, 2 too long, 3 invalid,
//   4 taken.
// - the season ranking is built from the play time received (POST playtime, x1.2 while boosted);
//   when the season's end passes, its prizes go to the top players (subscription prizes as new
//   redeem codes in a winner_season notification), it moves to the history and the next starts.
// - a redeem code works once; a used or unknown code is refused.
// Dates: season dates are ISO UTC ("...T...Z"); other dates "yyyy-MM-dd HH:mm:ss" UTC.
// main() starts it (argument: port, default 8091); tests use start()/stop() and the hooks below.
package standin.userserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import standin.StandInHttp
import standin.gameserver.GameServerStandIn
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class UserServerStandIn(
    /** Port on 127.0.0.1; 0 picks a free one (see [port] after [start]). */
    private val requestedPort: Int = DEFAULT_PORT,
    dataFile: File = defaultDataFile(),
) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    /** Lifetime of new sessions. */
    @Volatile var sessionTtlMs: Long = data["session_ttl_hours"].asLong * HOUR

    /** While > 0, a play-time post sooner than this after the user's last accepted one gets 429. */
    @Volatile var playtimeRetryAfterMs: Long = 0L

    private val boostMs = data["boost_minutes"].asLong * 60_000L
    private val boostMultiplier = data["boost_multiplier"].asDouble
    private val maxPlaytimeMs = data["max_playtime_ms"].asLong
    /** The game server's address (its images), from the app's own setting. */
    private val gameServerUrl get() = System.getProperty("norvinia.api.url") ?: "http://127.0.0.1:${GameServerStandIn.DEFAULT_PORT}/"
    private val gameTitles = data.getAsJsonArray("games").associate { it.asJsonObject["id"].asInt to it.asJsonObject["title"].asString }
    private val codeDays = data.getAsJsonObject("prize_code_days").entrySet().associate { it.key to it.value.asLong }

    private class Session(val googleId: String, val expiresAt: Long)

    private class Player(var googleId: String, var name: String, var imageUrl: String) {
        var username: String? = null
        var sub: String? = null
        var anonym = false
        var seasonMs = 0L
        var totalMs = 0L
        var playing = false
        var gameIdPlaying = 0
        var boostEnd = 0L
        var lastSeen = 0L
        var lastPlaytimeAt = 0L
        var notifyToken: String? = null
        var lang: String? = null
        var device: String? = null
        var country: String? = null
        var codePlan: String? = null
        var codeActivatedAt = 0L
        var codeExpires = 0L
        var lastViewed = 0
        val games = LinkedHashMap<Int, Long>()
        val reviews = ArrayList<JsonObject>()
        val notifications = ArrayList<JsonObject>()
    }

    private class Code(val code: String, val subType: String, val days: Long, var usedBy: String?)

    private class Reply(val code: Int, val body: JsonElement, val headers: Map<String, String> = emptyMap())

    private val players = LinkedHashMap<String, Player>()
    private val sessions = HashMap<String, Session>()
    private val follows = LinkedHashSet<Pair<String, String>>() // follower to followed
    private val codes = LinkedHashMap<String, Code>()
    private var nextNotificationId = 1L

    private var seasonId = 0
    private var seasonTitle = ""
    private var seasonEnd = 0L
    private var prizes = JsonArray()
    private var next: JsonObject? = null
    private var nextStart = 0L
    private val history = JsonArray()

    private var server: HttpServer? = null

    init {
        val now = System.currentTimeMillis()
        data.getAsJsonArray("users").forEach { e ->
            val u = e.asJsonObject
            val p = Player(u["google_id"].asString, u["name"].asString, u.str("image_url").orEmpty())
            p.username = u.str("username"); p.sub = u.str("sub")
            p.seasonMs = u["season_time_ms"].asLong; p.totalMs = u["total_time_played"].asLong
            p.playing = u["playing"].asBoolean; p.gameIdPlaying = u["game_id_playing"].asInt
            u.getAsJsonArray("games").forEach { g -> p.games[g.asJsonObject["game_id"].asInt] = g.asJsonObject["time_ms"].asLong }
            u.getAsJsonArray("reviews").forEach { p.reviews.add(it.asJsonObject) }
            players[p.googleId] = p
        }
        val s = data.getAsJsonObject("season")
        seasonId = s["id"].asInt; seasonTitle = s["title"].asString; seasonEnd = now + s["ends_in_hours"].asLong * HOUR
        prizes = data.getAsJsonArray("prizes").deepCopy()
        next = data.getAsJsonObject("next_season")?.deepCopy()
        nextStart = seasonEnd + (next?.get("starts_hours_after_end")?.asLong ?: 0L) * HOUR
        data.getAsJsonArray("history").forEach { history.add(it.deepCopy()) }
        data.getAsJsonArray("codes").forEach {
            val c = it.asJsonObject
            codes[c["code"].asString.uppercase()] = Code(c["code"].asString.uppercase(), c["sub_type"].asString, c["days"].asLong, c.str("used_by"))
        }
    }

    val port: Int get() = server?.address?.port ?: requestedPort

    /** Base URL for UserApi (system property norvinia.user.url; ends with '/'). */
    val url: String get() = "http://127.0.0.1:$port/"

    @Synchronized
    fun start(): UserServerStandIn {
        if (server != null) return this
        server = StandInHttp.serve(requestedPort, "user-server-stand-in", { ex, _ -> send(ex, 500, error("server error")) }) { ex ->
            val reply = handle(ex)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            send(ex, reply.code, reply.body)
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- hooks for tests ----

    /** Ends every open session now: the next call that needs one answers 401. */
    @Synchronized
    fun expireSessions() {
        sessions.replaceAll { _, s -> Session(s.googleId, 0L) }
    }

    /** A player as GET {googleId} sends it, or null. */
    @Synchronized
    fun profile(googleId: String): JsonObject? = players[googleId]?.let { userJson(it) }

    /** Season play time credited to a player. */
    @Synchronized
    fun seasonTime(googleId: String): Long = players[googleId]?.seasonMs ?: 0L

    /** Per-game play time and registered games of a player. */
    @Synchronized
    fun games(googleId: String): Map<Int, Long> = HashMap(players[googleId]?.games ?: emptyMap())

    /** Whether [follower] follows [followed]. */
    @Synchronized
    fun follows(follower: String, followed: String): Boolean = (follower to followed) in follows

    /** Moves the current season's end to [atMs] (the season rolls over on the next call after it). */
    @Synchronized
    fun setSeasonEnd(atMs: Long) {
        val gap = nextStart - seasonEnd
        seasonEnd = atMs
        nextStart = atMs + gap
    }

    /** Gives [googleId] a won subscription prize ("plus_sub", "pro_sub", "premium_sub"): a new code in a winner_season notification. */
    @Synchronized
    fun awardPrize(googleId: String, value: String): String? = players[googleId]?.let { awardSubscription(it, value) }

    // ---- routing ----

    @Synchronized
    private fun handle(ex: HttpExchange): Reply {
        val now = System.currentTimeMillis()
        rollSeason(now)
        val path = ex.requestURI.rawPath.trim('/').split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = params(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val body = if (post) ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
        val form = if (post && ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("form")) params(body) else emptyMap()

        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
        val session = token?.let { sessions[it] }
        val expired = session != null && session.expiresAt <= now
        if (expired) sessions.remove(token)
        val me = session?.takeIf { !expired }?.let { players[it.googleId] }?.also { it.lastSeen = now }
        val unauthorized = Reply(401, error(if (expired) "session expired" else "unauthorized"))
        fun authed(block: (Player) -> Reply): Reply = if (me == null) unauthorized else block(me)

        val p0 = path.getOrNull(0)
        return when {
            post && path == listOf("auth", "google") -> authGoogle(form, now)
            post && path == listOf("notify-token") -> authed { u ->
                val created = u.notifyToken == null
                u.notifyToken = form["notify_token"]; u.lang = form["lang"] ?: u.lang; u.device = form["device"] ?: u.device
                ok("created" to created)
            }
            post && path == listOf("subscription") -> authed { u ->
                val sub = form["sub"]
                if (sub !in setOf("sub_plus", "sub_pro", "sub_premium", "none")) return@authed Reply(400, error("invalid sub"))
                u.sub = sub.takeIf { it != "none" } ?: u.codePlan?.takeIf { u.codeExpires > now }
                ok("sub" to u.sub)
            }
            post && path == listOf("username") -> authed { u -> setUsername(u, form["username"].orEmpty().trim()) }
            post && path == listOf("follow") -> authed { u -> follow(u, form["google_id"].orEmpty(), true, now) }
            post && path == listOf("unfollow") -> authed { u -> follow(u, form["google_id"].orEmpty(), false, now) }
            !post && path.size == 2 && p0 == "following" -> authed { u -> ok("following" to ((u.googleId to path[1]) in follows)) }
            !post && path == listOf("time") -> Reply(200, obj("now" to now))
            post && path == listOf("logout") -> {
                if (token != null) sessions.remove(token)
                ok()
            }
            !post && path == listOf("my_boost_end_at") -> authed { u -> ok("boost_end_at" to u.boostEnd.takeIf { it > now }?.let { plain(it) }) }
            !post && path == listOf("subscription", "status") -> authed { u ->
                val active = u.codePlan != null && u.codeExpires > now
                ok("active" to active, "sub_type" to u.codePlan.takeIf { active }, "expires_at" to u.codeExpires.takeIf { active }?.let { plain(it) })
            }
            post && path == listOf("subscription", "redeem") -> authed { u -> redeem(u, form["code"].orEmpty(), now) }
            post && path == listOf("boost", "ad") -> authed { u ->
                // Subscribers are already ranked with their plan; the ad boost is for free players.
                if (u.sub != null) return@authed Reply(200, obj("success" to false, "activated" to false, "reason" to "subscriber"))
                u.boostEnd = maxOf(u.boostEnd, now) + boostMs
                ok("activated" to true, "boost_end_at" to plain(u.boostEnd), "multiplier" to boostMultiplier)
            }
            !post && path == listOf("season") -> season(me, query["limit"]?.toIntOrNull() ?: 175, now)
            post && path == listOf("playtime") -> authed { u -> playtime(u, form["time_ms"]?.toLongOrNull(), now) }
            post && path == listOf("games", "playtime") -> authed { u ->
                val list = JsonParser.parseString(body).asJsonObject.getAsJsonArray("games")
                if (list.size() > 300) return@authed Reply(400, error("too many games"))
                // Answers each sent game with the time now held for it.
                ok("games" to JsonArray().apply {
                    list.forEach { e ->
                        val g = e.asJsonObject
                        val ms = g["time_ms"].asLong.coerceIn(0L, 29L * 24 * HOUR)
                        val id = g["game_id"].asInt
                        u.games[id] = (u.games[id] ?: 0L) + ms
                        add(obj("game_id" to id, "time_ms" to u.games[id]))
                    }
                })
            }
            post && (path == listOf("games") || path == listOf("remover-game")) -> authed { u ->
                val ids = JsonParser.parseString(body).asJsonObject.getAsJsonArray("game_ids").map { it.asInt }
                if (ids.size > 300) return@authed Reply(400, error("too many games"))
                if (p0 == "games") {
                    val added = ids.count { id -> (id !in u.games).also { if (it) u.games[id] = 0L } }
                    ok("added" to added, "requested" to ids.size)
                } else {
                    ok("removed" to ids.count { u.games.remove(it) != null }, "requested" to ids.size)
                }
            }
            !post && path.size == 3 && p0 == "game" && path[2] == "name" -> {
                val title = path[1].toIntOrNull()?.let { gameTitles[it] }
                if (title == null) Reply(404, error("game not found")) else Reply(200, obj("title" to title))
            }
            !post && path == listOf("seasons", "history") -> ok("seasons" to history.deepCopy())
            !post && path == listOf("season", "rank") -> authed { u ->
                ok("ok" to true, "season_id" to seasonId.takeIf { it > 0 }, "rank" to rankOf(u.googleId))
            }
            !post && path == listOf("notifications") -> authed { u ->
                val limit = query["limit"]?.toIntOrNull() ?: 50
                ok(
                    "notifications" to JsonArray().apply { u.notifications.reversed().take(limit).forEach { add(it.deepCopy()) } },
                    "user" to obj("unread_notifications" to u.notifications.size),
                    "last_viewed_quantity" to u.lastViewed
                )
            }
            post && path == listOf("notifications", "viewed") -> authed { u ->
                u.lastViewed = u.notifications.size
                u.notifications.forEach { it.addProperty("viewed", true) }
                ok()
            }
            !post && path.size == 1 -> players[path[0]]?.let { Reply(200, userJson(it, now)) } ?: Reply(404, error("user not found"))
            !post && path.size == 2 && path[1] == "games" -> players[path[0]]?.let { u ->
                ok("games" to JsonArray().apply {
                    u.games.entries.sortedByDescending { it.value }.forEach { (id, ms) ->
                        add(obj("game_id" to id, "title" to (gameTitles[id] ?: "Game #$id"), "logo" to "${gameServerUrl}images/$id.png", "time_ms" to ms))
                    }
                })
            } ?: Reply(404, error("user not found"))
            !post && path.size == 2 && path[1] == "reviews" -> players[path[0]]?.let { u ->
                ok("reviews" to JsonArray().apply {
                    u.reviews.forEach { r ->
                        val id = r["game_id"].asInt
                        add(r.deepCopy().apply {
                            addProperty("game_title", gameTitles[id] ?: "")
                            addProperty("game_logo", "${gameServerUrl}images/$id.png")
                        })
                    }
                })
            } ?: Reply(404, error("user not found"))
            else -> Reply(404, error("not found"))
        }
    }

    private fun authGoogle(form: Map<String, String>, now: Long): Reply {
        val claims = (form["id_token"] ?: form["access_token"])?.let { decodeToken(it) }
            ?: return Reply(401, error("invalid token").apply { addProperty("ok", false) })
        val id = claims["sub"].asString
        val name = claims.str("name")?.takeIf { it.isNotBlank() } ?: claims.str("email").orEmpty().substringBefore('@')
        val u = players.getOrPut(id) { Player(id, name, claims.str("picture").orEmpty()) }
        // A device's anonymous account ("x-…") hands its play time to the signed-in one.
        form["x_id"]?.let { players.remove(it) }?.let { anon -> u.seasonMs += anon.seasonMs; u.totalMs += anon.totalMs }
        u.anonym = false
        u.notifyToken = form["notify_token"] ?: u.notifyToken
        u.lang = form["lang"] ?: u.lang
        u.device = form["device"] ?: u.device
        u.country = form["country_code"] ?: u.country
        u.lastSeen = now
        val token = UUID.randomUUID().toString().replace("-", "")
        val session = Session(id, now + sessionTtlMs)
        sessions[token] = session
        return ok("ok" to true, "token" to token, "expires_at" to plain(session.expiresAt), "user" to userJson(u, now))
    }

    private fun setUsername(u: Player, name: String): Reply = when {
        name.isEmpty() -> Reply(400, error("username empty").apply { addProperty("code", 1) })
        name.length > 25 -> Reply(400, error("username too long").apply { addProperty("code", 2) })
        !USERNAME.matches(name) -> Reply(400, error("username invalid").apply { addProperty("code", 3) })
        players.values.any { it !== u && it.username.equals(name, ignoreCase = true) } ->
            Reply(409, error("username taken").apply { addProperty("code", 4) })
        else -> {
            u.username = name
            ok("username" to name)
        }
    }

    private fun follow(u: Player, target: String, on: Boolean, now: Long): Reply {
        val other = players[target] ?: return Reply(404, error("user not found"))
        if (other === u) return Reply(400, error("cannot follow yourself"))
        if (on && follows.add(u.googleId to target)) {
            notify(other, "follow_you", "notify_follow_you_title", "notify_follow_you_body", listOf(u.username ?: u.name), now)
        }
        if (!on) follows.remove(u.googleId to target)
        return ok("following" to on)
    }

    private fun redeem(u: Player, raw: String, now: Long): Reply {
        val code = codes[raw.trim().uppercase()] ?: return Reply(400, error("invalid code"))
        if (code.usedBy != null) return Reply(409, error("code already used"))
        code.usedBy = u.googleId
        u.codePlan = code.subType
        u.codeActivatedAt = now
        u.codeExpires = maxOf(u.codeExpires, now) + code.days * 24 * HOUR
        u.sub = code.subType
        u.notifications.filter { it.str("content")?.equals(code.code, true) == true }.forEach { it.addProperty("code_status", "redeemed") }
        return ok("sub_type" to code.subType, "activated_at" to plain(now), "expires_at" to plain(u.codeExpires))
    }

    private fun playtime(u: Player, requested: Long?, now: Long): Reply {
        if (requested == null || requested < 0) return Reply(400, error("bad time_ms"))
        val wait = u.lastPlaytimeAt + playtimeRetryAfterMs - now
        if (playtimeRetryAfterMs > 0 && u.lastPlaytimeAt > 0 && wait > 0) {
            return Reply(429, error("too many requests").apply { addProperty("retry_after_ms", wait) },
                mapOf("Retry-After" to ((wait + 999) / 1000).toString()))
        }
        u.lastPlaytimeAt = now
        val clamped = requested > maxPlaytimeMs
        val counted = requested.coerceAtMost(maxPlaytimeMs)
        val boosted = u.boostEnd > now
        val multiplier = if (boosted) boostMultiplier else 1.0
        val added = if (seasonEnd > now) (counted * multiplier).toLong() else 0L
        u.seasonMs += added
        u.totalMs += counted
        return ok(
            "registered" to (added > 0), "reason" to (if (added > 0) null else "no active season"),
            "season_id" to seasonId, "multiplier" to multiplier, "added_ms" to added, "total_ms" to u.seasonMs,
            "requested_ms" to requested, "total_time_added" to counted, "budget_ms_remaining" to (maxPlaytimeMs - counted),
            "clamped" to clamped
        )
    }

    private fun ranking(now: Long): List<Player> =
        if (seasonEnd <= now) emptyList() else players.values.filter { it.seasonMs > 0 }.sortedByDescending { it.seasonMs }

    private fun rankOf(googleId: String): Int? =
        ranking(System.currentTimeMillis()).indexOfFirst { it.googleId == googleId }.takeIf { it >= 0 }?.plus(1)

    private fun season(me: Player?, limit: Int, now: Long): Reply {
        val list = ranking(now)
        val active = seasonEnd > now
        val rank = me?.let { rankOf(it.googleId) }
        return ok(
            "ok" to true,
            "rank" to rank,
            "season" to (if (!active) JsonNull.INSTANCE else obj(
                "id" to seasonId, "title" to seasonTitle, "end_at" to iso(seasonEnd), "status" to "active",
                "ranking" to JsonArray().apply {
                    list.take(limit).forEachIndexed { i, p ->
                        add(obj(
                            "position" to i + 1, "google_id" to p.googleId, "username" to (p.username ?: p.name),
                            "image_url" to p.imageUrl, "sub" to p.sub, "online" to (now - p.lastSeen < ONLINE_MS),
                            "time_ms" to p.seasonMs, "boosted" to (p.boostEnd > now)
                        ))
                    }
                }
            )),
            "prizes" to (if (active) prizes.deepCopy() else JsonArray()),
            "next_season" to (next?.let { n ->
                obj("id" to n["id"].asInt, "title" to n["title"].asString, "start_at" to iso(nextStart),
                    "prizes" to n.getAsJsonArray("prizes").deepCopy(), "eligible_players" to players.size)
            } ?: JsonNull.INSTANCE),
            "me" to (me?.let { obj("time_ms" to it.seasonMs, "rank" to rank) } ?: JsonNull.INSTANCE)
        )
    }

    /** Past the season's end: awards its prizes, files it in the history; at the next start, the next season begins. */
    private fun rollSeason(now: Long) {
        if (seasonId > 0 && seasonEnd <= now) {
            val top = players.values.filter { it.seasonMs > 0 }.sortedByDescending { it.seasonMs }
            val awarded = JsonArray()
            prizes.forEach { e ->
                val prize = e.asJsonObject.deepCopy()
                val winner = top.getOrNull(prize["position"].asInt - 1)
                if (winner != null) {
                    prize.add("winner", obj("google_id" to winner.googleId, "username" to (winner.username ?: winner.name),
                        "image_url" to winner.imageUrl, "time_ms" to winner.seasonMs))
                    if (prize.str("type") == "subscription") awardSubscription(winner, prize["value"].asString)
                    else notify(winner, "winner_season", "notify_winner_season_title", "notify_winner_season_body_gift_card", listOf(seasonTitle), now)
                }
                awarded.add(prize)
            }
            val entry = obj("season_id" to seasonId, "season_title" to seasonTitle, "season_end_at" to iso(seasonEnd), "prizes" to awarded)
            history.add(entry)
            // Newest first.
            val sorted = history.map { it }.sortedByDescending { it.asJsonObject["season_id"].asInt }
            while (history.size() > 0) history.remove(0)
            sorted.forEach { history.add(it) }
            players.values.forEach { it.seasonMs = 0L }
            seasonId = 0
        }
        val n = next
        if (seasonId == 0 && n != null && nextStart <= now) {
            seasonId = n["id"].asInt
            seasonTitle = n["title"].asString
            seasonEnd = nextStart + (n["duration_hours"]?.asLong ?: 720L) * HOUR
            prizes = n.getAsJsonArray("prizes").deepCopy()
            next = null
        }
    }

    private fun awardSubscription(winner: Player, value: String): String {
        val code = (1..3).joinToString("-") { UUID.randomUUID().toString().replace("-", "").take(4).uppercase() }
        codes[code] = Code(code, "sub_" + value.removeSuffix("_sub"), codeDays[value] ?: 30L, null)
        notify(winner, "winner_season", "notify_winner_season_title", "notify_winner_season_body_$value",
            listOf(seasonTitle.ifBlank { "" }), System.currentTimeMillis(), content = code, codeStatus = "pending")
        return code
    }

    private fun notify(
        u: Player, type: String, titleKey: String, bodyKey: String, args: List<String>, now: Long,
        content: String? = null, codeStatus: String? = null,
    ) {
        u.notifications.add(obj(
            "id" to nextNotificationId++, "user_google_id" to u.googleId, "type" to type, "title" to null, "subtitle" to null,
            "title_loc_key" to titleKey, "body_loc_key" to bodyKey, "title_loc_args" to JsonArray(),
            "body_loc_args" to JsonArray().apply { args.forEach { add(it) } }, "content" to content, "viewed" to false,
            "created_at" to plain(now), "code_status" to codeStatus, "game_id" to null, "image_url" to null
        ))
    }

    private fun userJson(u: Player, now: Long = System.currentTimeMillis()) = obj(
        "google_id" to u.googleId, "name" to u.name, "username" to u.username, "image_url" to u.imageUrl, "sub" to u.sub,
        "online" to (now - u.lastSeen < ONLINE_MS), "playing" to u.playing, "game_id_playing" to u.gameIdPlaying,
        "boost_end_at" to u.boostEnd.takeIf { it > now }?.let { plain(it) },
        "total_time_played" to u.totalMs, "time_played_monthly" to u.seasonMs,
        "followers" to follows.count { it.second == u.googleId }, "following" to follows.count { it.first == u.googleId },
        "reviews" to u.reviews.size, "anonym" to u.anonym
    )

    /** The claims of a sign-in stand-in token ("header.payload.", iss "standin"), or null. */
    private fun decodeToken(token: String): JsonObject? = runCatching {
        // Google's own ID tokens are RS256-signed JWTs issued by accounts.google.com, but here
        // only the payload segment is decoded and no signature is checked. A token is accepted
        // only when its iss is "standin" and it has a non-blank sub, so a token issued by Google
        // itself gets 401 from auth/google.
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).asJsonObject
        claims.takeIf { it.str("iss") == "standin" && !it.str("sub").isNullOrBlank() }
    }.getOrNull()

    // ---- JSON and HTTP ----

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, if (v is JsonElement) v else gson.toJsonTree(v)) }
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, obj("success" to true, *pairs))

    private fun error(message: String) = obj("success" to false, "error" to message)

    private fun JsonObject.str(name: String): String? = this[name]?.takeIf { it.isJsonPrimitive }?.asString

    private fun send(ex: HttpExchange, code: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val DEFAULT_PORT = 8091
        private const val HOUR = 3_600_000L
        private const val ONLINE_MS = 5 * 60_000L
        private val USERNAME = Regex("^(?=.*[A-Za-z])[A-Za-z0-9_.-]{3,25}$")

        private fun format(pattern: String, ms: Long) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

        private fun iso(ms: Long) = format("yyyy-MM-dd'T'HH:mm:ss'Z'", ms)
        private fun plain(ms: Long) = format("yyyy-MM-dd HH:mm:ss", ms)

        private fun params(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }

        /** userserver.json beside this file: property norvinia.userserver.data, else found from the working folder. */
        fun defaultDataFile(): File {
            System.getProperty("norvinia.userserver.data")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/standin/userserver/userserver.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            return File("stubs/standin/userserver/userserver.json")
        }

        /** Arguments: [port (8091)]. Point the app at it with -Dnorvinia.user.url=http://127.0.0.1:<port>/. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = UserServerStandIn(args.getOrNull(0)?.toIntOrNull() ?: DEFAULT_PORT).start()
            println("user server stand-in: ${server.url}")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
