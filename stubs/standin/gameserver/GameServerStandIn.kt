// Stand-in for the app's game server (the host behind app.norvinia.ps2.norvinia.ApiInterface),
// which cannot be reached here. A small HTTP server on 127.0.0.1 that answers every ApiInterface
// call from the data file games.json beside this file (a few games, categories, reviews and
// cheats): catalogue pages, game by id, search, popular/recommended rows, reviews and single
// reviews, remote settings (users_online_service = the online-users stand-in), community cheats,
// legacy play time, notification clicks and the users/status call of ApiInterface.socketio(). It keeps what the app
// posts (reviews, play time, clicks) in memory, draws the cover/screenshot PNGs, and serves each game's
// download as a small zip made on the fly that holds a tiny ISO 9660 image with the game's serial.
// main() starts it together with the online-users stand-in; tests use start()/stop().
package standin.gameserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import standin.StandInHttp
import standin.online.OnlineUsersStandIn
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class GameServerStandIn(
    /** Port on 127.0.0.1; 0 picks a free one (see [port] after [start]). */
    private val requestedPort: Int = DEFAULT_PORT,
    dataFile: File = defaultDataFile(),
    /** Games per page of the paged lists. */
    @Volatile var pageSize: Int = 4,
) {
    /** Address given to the app as remote setting users_online_service. */
    @Volatile var usersOnlineService: String = "http://127.0.0.1:${OnlineUsersStandIn.DEFAULT_PORT}"

    /** Answers users/status from this online-users stand-in (offline for everyone without it). */
    @Volatile var online: OnlineUsersStandIn? = null

    /** While on, every call answers 503 (a server that is down). */
    @Volatile var failing: Boolean = false

    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val games: List<JsonObject> = data.getAsJsonArray("games").map { it.asJsonObject }
    private val categories: List<JsonObject> = data.getAsJsonArray("categories").map { it.asJsonObject }
    private val reviews: MutableList<JsonObject> =
        data.getAsJsonArray("reviews").map { it.asJsonObject }.toMutableList()
    private val playTime = HashMap<String, Long>()
    private val notificationClicks = ArrayList<Int>()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: requestedPort

    /** Base URL for ApiInterface (ends with '/'). */
    val url: String get() = "http://127.0.0.1:$port/"

    @Synchronized
    fun start(): GameServerStandIn {
        if (server != null) return this
        server = StandInHttp.serve(requestedPort, "game-server-stand-in", { ex, _ -> send(ex, 500, json(error("server_error"))) }) { handle(it) }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Reviews and replies held now (seed plus what was posted), as sent to the app. */
    @Synchronized
    fun reviews(): List<JsonObject> = reviews.map { it.deepCopy() }

    /** Play time received through the legacy call, by Google id. */
    @Synchronized
    fun playTime(): Map<String, Long> = HashMap(playTime)

    /** Ids of the push notifications reported as opened. */
    @Synchronized
    fun notificationClicks(): List<Int> = ArrayList(notificationClicks)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = params(ex.requestURI.rawQuery)
        if (failing) return send(ex, 503, json(error("unavailable")))
        val get = ex.requestMethod == "GET"
        when {
            get && path == listOf("categories") -> send(ex, 200, json(categoriesJson()))
            get && path == listOf("settings") -> send(ex, 200, json(settingsJson()))
            get && path.size == 2 && path[0] == "game" -> {
                val game = games.firstOrNull { it["id"].asInt == path[1].toIntOrNull() }
                if (game == null) send(ex, 404, json(error("game_not_found"))) else send(ex, 200, json(gameJson(game)))
            }
            get && path == listOf("games") -> {
                val category = query["category"]?.toIntOrNull()
                val list = games.filter { category == null || it["category"].asInt == category }
                    .sortedByDescending { it["id"].asInt }
                send(ex, 200, json(page(list, query["page"])))
            }
            get && path == listOf("games", "popular") ->
                send(ex, 200, json(page(games.filter { it.flag("popular") }.sortedByDescending { it["views"].asInt }, "1", all = true)))
            get && path == listOf("games", "recommended") ->
                send(ex, 200, json(page(games.filter { it.flag("recommended") }, "1", all = true)))
            get && path == listOf("games", "search") -> {
                val q = query["q"].orEmpty().trim()
                val list = if (q.isEmpty()) emptyList() else games.filter { it["title"].asString.contains(q, ignoreCase = true) }
                send(ex, 200, json(page(list, query["page"])))
            }
            get && path == listOf("rates") ->
                send(ex, 200, json(ratesJson(query["game_id"]?.toIntOrNull() ?: 0, query["user_id"].orEmpty())))
            get && path == listOf("rate") ->
                send(ex, 200, json(rateJson(query["rating_id"]?.toIntOrNull() ?: 0, query["user_id"].orEmpty())))
            !get && path == listOf("rates") -> postRate(ex, params(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
            !get && path == listOf("user", "time_playing") -> {
                val form = params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val id = form["google_id"].orEmpty()
                val ms = form["time_ms"]?.toLongOrNull()
                if (id.isEmpty() || ms == null || ms < 0) return send(ex, 400, json(error("bad_request")))
                synchronized(this) { playTime[id] = (playTime[id] ?: 0L) + ms }
                send(ex, 200, json(JsonObject().apply { addProperty("success", true) }))
            }
            !get && path == listOf("notifications", "click") -> {
                val id = params(ex.requestBody.readBytes().toString(Charsets.UTF_8))["notification_id"]?.toIntOrNull()
                    ?: return send(ex, 400, json(error("bad_request")))
                synchronized(this) { notificationClicks += id }
                send(ex, 200, json(JsonObject().apply { addProperty("success", true) }))
            }
            get && path.size == 3 && path[0] == "users" && path[1] == "status" ->
                send(ex, 200, json(JsonObject().apply { addProperty("online", online?.isOnline(path[2]) == true) }))
            get && path.size == 2 && path[0] == "cheats" -> cheats(ex, path[1].uppercase())
            get && path.size == 3 && path[0] == "cheats" && path[1] == "crc" -> cheats(ex, "crc:" + path[2].uppercase())
            get && path.size == 2 && path[0] == "images" -> image(ex, path[1])
            get && path.size == 2 && path[0] == "files" -> file(ex, path[1])
            else -> send(ex, 404, json(error("not_found")))
        }
    }

    private fun JsonObject.flag(name: String) = this[name]?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    private fun categoriesJson(): JsonArray = JsonArray().apply {
        categories.forEach { c ->
            add(c.deepCopy().apply { addProperty("total_games", games.count { it["category"].asInt == c["id"].asInt }) })
        }
    }

    private fun settingsJson(): JsonObject = data.getAsJsonObject("settings").deepCopy().apply {
        addProperty("users_online_service", usersOnlineService)
    }

    /** A game as the app reads it (one language for all): image URLs on this server and the rating from the reviews. */
    @Synchronized
    private fun gameJson(game: JsonObject): JsonObject = game.deepCopy().apply {
        val id = game["id"].asInt
        remove("popular"); remove("recommended")
        addProperty("logo", "${url}images/$id.png")
        add("images", JsonArray().apply { (1..3).forEach { add("${url}images/$id-$it.png") } })
        val stars = reviews.filter { it["game_id"].asInt == id && it["parent_id"].asInt == 0 }.map { it["stars"].asInt }
        addProperty("rating", if (stars.isEmpty()) 0.0 else stars.average())
        addProperty("is_ads", false)
    }

    private fun page(list: List<JsonObject>, pageParam: String?, all: Boolean = false): JsonObject {
        val size = if (all) Int.MAX_VALUE else pageSize.coerceAtLeast(1)
        val page = (pageParam?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val from = ((page - 1).toLong() * size).coerceAtMost(list.size.toLong()).toInt()
        val to = (from.toLong() + size).coerceAtMost(list.size.toLong()).toInt()
        return JsonObject().apply {
            add("games", JsonArray().apply { list.subList(from, to).forEach { add(gameJson(it)) } })
            addProperty("has_more", to < list.size)
        }
    }

    /** A review with its replies; is_mine marks the ones of [userId]. */
    private fun reviewJson(review: JsonObject, userId: String): JsonObject = review.deepCopy().apply {
        addProperty("is_mine", userId.isNotEmpty() && review["user_id"].asString == userId)
        if (!has("image_url")) addProperty("image_url", "")
        val replies = reviews.filter { it["parent_id"].asInt == review["id"].asInt }
        add("replies", JsonArray().apply { replies.forEach { add(reviewJson(it, userId)) } })
        addProperty("total_replies", replies.size)
    }

    @Synchronized
    private fun ratesJson(gameId: Int, userId: String) = JsonObject().apply {
        add("reviews", JsonArray().apply {
            reviews.filter { it["game_id"].asInt == gameId && it["parent_id"].asInt == 0 }
                .sortedByDescending { it["id"].asInt }
                .forEach { add(reviewJson(it, userId)) }
        })
    }

    @Synchronized
    private fun rateJson(ratingId: Int, userId: String): JsonObject {
        val review = reviews.firstOrNull { it["id"].asInt == ratingId } ?: return error("rating_not_found")
        return JsonObject().apply {
            addProperty("success", true)
            add("rate", reviewJson(review, userId))
        }
    }

    /** One review per user and game: a second one replaces the first. */
    private fun postRate(ex: HttpExchange, form: Map<String, String>) {
        val userId = form["user_id"].orEmpty()
        val gameId = form["game_id"]?.toIntOrNull() ?: 0
        val stars = form["stars"]?.toIntOrNull() ?: 0
        if (userId.isEmpty() || userId == "0") return send(ex, 401, json(error("not_logged")))
        if (games.none { it["id"].asInt == gameId }) return send(ex, 404, json(error("game_not_found")))
        if (stars !in 1..5) return send(ex, 400, json(error("invalid_stars")))
        val result = synchronized(this) {
            val review = reviews.firstOrNull {
                it["game_id"].asInt == gameId && it["parent_id"].asInt == 0 && it["user_id"].asString == userId
            } ?: JsonObject().apply {
                addProperty("id", (reviews.maxOfOrNull { it["id"].asInt } ?: 0) + 1)
                addProperty("game_id", gameId)
                addProperty("parent_id", 0)
                addProperty("user_id", userId)
                reviews += this
            }
            review.addProperty("name", form["name"].orEmpty())
            review.addProperty("image_url", form["image_url"].orEmpty())
            review.addProperty("stars", stars)
            review.addProperty("comment", form["comment"].orEmpty())
            review.addProperty("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            JsonObject().apply {
                addProperty("success", true)
                add("rate", reviewJson(review, userId))
            }
        }
        send(ex, 200, json(result))
    }

    private fun cheats(ex: HttpExchange, key: String) {
        val text = data.getAsJsonObject("cheats")?.get(key)?.asString
            ?: return send(ex, 404, "not found".toByteArray(), "text/plain")
        send(ex, 200, text.toByteArray(), "text/plain; charset=utf-8")
    }

    /** "<id>.png" is a cover, "<id>-<n>.png" a screenshot: plain coloured pictures with the title. */
    private fun image(ex: HttpExchange, name: String) {
        val m = Regex("""(\d+)(?:-(\d+))?\.png""").matchEntire(name) ?: return send(ex, 404, json(error("not_found")))
        val game = games.firstOrNull { it["id"].asInt == m.groupValues[1].toInt() } ?: return send(ex, 404, json(error("not_found")))
        val shot = m.groupValues[2].isNotEmpty()
        val (w, h) = if (shot) 320 to 180 else 120 to 167
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((game["id"].asInt * 0.17f + (m.groupValues[2].toIntOrNull() ?: 0) * 0.05f) % 1f, 0.6f, 0.8f)
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 12)
        g.drawString(game["title"].asString, 6, h / 2)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        send(ex, 200, out.toByteArray(), "image/png")
    }

    private fun file(ex: HttpExchange, name: String) {
        val game = games.firstOrNull { it["game_file_name"].asString == name } ?: return send(ex, 404, json(error("not_found")))
        send(ex, 200, gameArchive(game), "application/zip")
    }

    private fun json(e: JsonElement) = gson.toJson(e).toByteArray(Charsets.UTF_8)

    private fun error(code: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", code)
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    companion object {
        const val DEFAULT_PORT = 8089
        private const val SECTOR = 2048

        /** games.json beside this file: property norvinia.gameserver.data, else found from the working folder. */
        fun defaultDataFile(): File {
            System.getProperty("norvinia.gameserver.data")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/standin/gameserver/games.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            return File("stubs/standin/gameserver/games.json")
        }

        private fun params(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }

        /** Zip holding "<name>.iso", a minimal ISO 9660 image whose SYSTEM.CNF boots the game's serial. */
        fun gameArchive(game: JsonObject): ByteArray {
            val base = game["game_file_name"].asString.substringBeforeLast('.')
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("$base.iso"))
                zip.write(isoImage(game["serial"]?.asString ?: "SLUS-00000"))
                zip.closeEntry()
            }
            return out.toByteArray()
        }

        /** Sectors 16 (primary volume descriptor), 17 (terminator), 18 (root directory), 19 (SYSTEM.CNF). */
        fun isoImage(serial: String): ByteArray {
            val (prefix, digits) = serial.split('-').let { it[0] to it.getOrElse(1) { "00000" }.padStart(5, '0') }
            val cnf = "BOOT2 = cdrom0:\\${prefix}_${digits.take(3)}.${digits.drop(3)};1\r\nVER = 1.00\r\nVMODE = NTSC\r\n"
                .toByteArray(Charsets.US_ASCII)
            val iso = ByteArray(20 * SECTOR)
            fun both32(at: Int, v: Int) {
                for (i in 0..3) {
                    iso[at + i] = (v shr (8 * i)).toByte()
                    iso[at + 7 - i] = (v shr (8 * i)).toByte()
                }
            }
            fun record(at: Int, lba: Int, len: Int, name: ByteArray, dir: Boolean): Int {
                val recLen = (33 + name.size).let { it + (it and 1) }
                iso[at] = recLen.toByte()
                both32(at + 2, lba)
                both32(at + 10, len)
                iso[at + 25] = if (dir) 2 else 0
                iso[at + 28] = 1
                iso[at + 32] = name.size.toByte()
                name.copyInto(iso, at + 33)
                return at + recLen
            }
            val pvd = 16 * SECTOR
            iso[pvd] = 1
            "CD001".toByteArray().copyInto(iso, pvd + 1)
            iso[pvd + 6] = 1
            both32(pvd + 80, 20)
            record(pvd + 156, 18, SECTOR, byteArrayOf(0), true)
            val term = 17 * SECTOR
            iso[term] = 0xFF.toByte()
            "CD001".toByteArray().copyInto(iso, term + 1)
            iso[term + 6] = 1
            var at = 18 * SECTOR
            at = record(at, 18, SECTOR, byteArrayOf(0), true)
            at = record(at, 18, SECTOR, byteArrayOf(1), true)
            record(at, 19, cnf.size, "SYSTEM.CNF;1".toByteArray(Charsets.US_ASCII), false)
            cnf.copyInto(iso, 19 * SECTOR)
            return iso
        }

        /**
         * Starts the online-users stand-in and this server, pointing the remote setting at it.
         * Arguments: [game server port (8089)] [online-users port (8090)].
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: DEFAULT_PORT
            val onlinePort = args.getOrNull(1)?.toIntOrNull() ?: OnlineUsersStandIn.DEFAULT_PORT
            val online = OnlineUsersStandIn(onlinePort).start()
            val server = GameServerStandIn(port).apply {
                this.online = online
                usersOnlineService = online.url
            }.start()
            println("game server stand-in: ${server.url} (online users: ${online.url})")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); online.stop() })
            Thread.currentThread().join()
        }
    }
}
