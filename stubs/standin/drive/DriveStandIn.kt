// Stand-in for the Google Drive v3 REST API (www.googleapis.com, drive/v3), which cannot be reached
// here. A small HTTP server on 127.0.0.1 that the real google-api-services-drive client talks to
// (DriveWork sets its root URL from the setting norvinia.drive.url). It keeps the files in a folder
// (index.json with the metadata, one <id>.bin per file) and serves just the calls DriveWork makes:
// files.list (q with name = '...', '...' in parents and trashed; spaces; fields; pageSize and
// pageToken), files.create and files.update with media, multipart or resumable upload (gzip bodies
// and X-HTTP-Method-Override as the client sends them), files.get (metadata, or alt=media with
// Range) and files.delete. Every call needs an "Authorization: Bearer ..." header (401 without);
// the token is not checked and all callers share one Drive. main() runs it; tests use start()/stop()
// and put()/read() to seed or inspect the folder.
package standin.drive

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import standin.StandInHttp
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.zip.GZIPInputStream

/**
 * Holds each file's metadata in an in-memory map, restored from index.json when the object is
 * built, and keeps each file's content in its own <id>.bin. handle decodes a request, checks the
 * Bearer header, and then, under the instance lock, routes it to list, get, delete, save or one of
 * the two upload steps. Every change rewrites the index. Resumable upload sessions are kept only
 * in memory, so they are lost with the object.
 */
class DriveStandIn(
    /** Port on 127.0.0.1; 0 picks a free one (see [port] after [start]). */
    private val requestedPort: Int = DEFAULT_PORT,
    /** Where the files are kept; created when missing. */
    val folder: File = defaultFolder(),
) {
    private class Meta(
        val id: String,
        var name: String,
        var parents: List<String>,
        var mimeType: String,
        var modifiedTime: Long,
        val createdTime: Long,
        var size: Long,
    )

    /** A resumable upload in progress: the file to create (fileId null) or update. */
    private class Upload(val fileId: String?, val metadata: JsonObject, val total: Long?, val fields: String?) {
        val data = ByteArrayOutputStream()
    }

    private val gson = Gson()
    private val files = LinkedHashMap<String, Meta>()
    private val uploads = HashMap<String, Upload>()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: requestedPort

    /** Root URL for the Drive client (norvinia.drive.url; ends with '/'). */
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        folder.mkdirs()
        val index = File(folder, INDEX)
        if (index.isFile) {
            gson.fromJson(index.readText(), Array<Meta>::class.java).forEach { files[it.id] = it }
        }
    }

    @Synchronized
    fun start(): DriveStandIn {
        if (server != null) return this
        server = StandInHttp.serve(requestedPort, "drive-stand-in", { ex, e -> error(ex, 500, "backendError", e.toString()) }) { handle(it) }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Stores a file as if uploaded (for tests); replaces the content of a file of that name. Returns its id. */
    @Synchronized
    fun put(name: String, content: ByteArray, modifiedTime: Long, parents: List<String> = listOf(APP_DATA)): String {
        val meta = files.values.firstOrNull { it.name == name && it.parents == parents }
            ?: Meta(newId(), name, parents, BINARY, modifiedTime, System.currentTimeMillis(), 0).also { files[it.id] = it }
        meta.modifiedTime = modifiedTime
        write(meta, content)
        return meta.id
    }

    /** The content of the file named [name], or null. */
    @Synchronized
    fun read(name: String): ByteArray? = files.values.firstOrNull { it.name == name }?.let { File(folder, "${it.id}.bin").readBytes() }

    /** Name to modification time (ms) of every file held. */
    @Synchronized
    fun modifiedTimes(): Map<String, Long> = files.values.associate { it.name to it.modifiedTime }

    private fun handle(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length <= 7) {
            return error(ex, 401, "authError", "Request is missing required authentication credential.")
        }
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase() ?: ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = params(ex.requestURI.rawQuery)
        val upload = path.firstOrNull() == "upload"
        val rest = if (upload) path.drop(1) else path
        if (rest.size !in 3..4 || rest[0] != "drive" || rest[1] != "v3" || rest[2] != "files") {
            return error(ex, 404, "notFound", "Not Found")
        }
        val fileId = rest.getOrNull(3)
        var body = ex.requestBody.readBytes()
        if (ex.requestHeaders.getFirst("Content-Encoding").equals("gzip", ignoreCase = true)) {
            body = GZIPInputStream(body.inputStream()).readBytes()
        }
        synchronized(this) {
            when {
                upload && query["upload_id"] != null -> resumeUpload(ex, query["upload_id"]!!, body)
                upload && method in setOf("POST", "PATCH") -> startUpload(ex, fileId, query, body)
                fileId == null && method == "GET" -> list(ex, query)
                fileId == null && method == "POST" -> save(ex, null, metadata(body), null, query["fields"])
                fileId != null && method == "GET" -> get(ex, fileId, query)
                fileId != null && method == "PATCH" -> save(ex, fileId, metadata(body), null, query["fields"])
                fileId != null && method == "DELETE" -> delete(ex, fileId)
                else -> error(ex, 405, "methodNotAllowed", "Method $method not allowed")
            }
        }
    }

    // ---- files ----

    private fun list(ex: HttpExchange, query: Map<String, String>) {
        val spaces = query["spaces"]?.split(',')?.map { it.trim() } ?: listOf("drive")
        val q = query["q"].orEmpty()
        // Only the name = and in parents terms of q narrow the result, and files come back in
        // insertion order. Any other term, such as trashed or mimeType, and any orderBy are
        // ignored, whereas Drive applies them all.
        val name = Regex("""name\s*=\s*'((?:[^'\\]|\\.)*)'""").find(q)?.groupValues?.get(1)
            ?.replace(Regex("""\\(.)"""), "$1")
        val parent = Regex("""'((?:[^'\\]|\\.)*)'\s+in\s+parents""").find(q)?.groupValues?.get(1)
        val matching = files.values.filter { f ->
            space(f) in spaces && (name == null || f.name == name) && (parent == null || parent in f.parents)
        }
        val pageSize = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 100
        val from = query["pageToken"]?.toIntOrNull() ?: 0
        val page = matching.drop(from).take(pageSize)
        val fields = query["fields"]
        val fileFields = fields?.let { subFields(it, "files") } ?: DEFAULT_FIELDS
        val out = JsonObject()
        val array = JsonArray()
        page.forEach { array.add(json(it, fileFields)) }
        if (from + pageSize < matching.size && (fields == null || "nextPageToken" in topFields(fields))) {
            out.addProperty("nextPageToken", (from + pageSize).toString())
        }
        if (fields == null) {
            out.addProperty("kind", "drive#fileList")
            out.addProperty("incompleteSearch", false)
        }
        out.add("files", array)
        send(ex, 200, out)
    }

    private fun get(ex: HttpExchange, id: String, query: Map<String, String>) {
        val meta = files[id] ?: return notFound(ex, id)
        if (query["alt"] != "media") return send(ex, 200, json(meta, query["fields"]?.let { topFields(it) } ?: DEFAULT_FIELDS))
        val content = File(folder, "${meta.id}.bin").readBytes()
        val range = Regex("""bytes=(\d+)-(\d*)""").find(ex.requestHeaders.getFirst("Range").orEmpty())
        ex.responseHeaders.set("Content-Type", meta.mimeType)
        if (range == null || content.isEmpty()) {
            ex.sendResponseHeaders(200, if (content.isEmpty()) -1 else content.size.toLong())
            ex.responseBody.write(content)
            return
        }
        // A Range that starts past the end is clamped to the last byte and answered with 206,
        // where Drive answers 416.
        val first = range.groupValues[1].toInt().coerceAtMost(content.size - 1)
        val last = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(content.size - 1L).toInt()
        ex.responseHeaders.set("Content-Range", "bytes $first-$last/${content.size}")
        ex.sendResponseHeaders(206, (last - first + 1).toLong())
        ex.responseBody.write(content, first, last - first + 1)
    }

    private fun delete(ex: HttpExchange, id: String) {
        files.remove(id) ?: return notFound(ex, id)
        File(folder, "$id.bin").delete()
        saveIndex()
        ex.sendResponseHeaders(204, -1)
    }

    /** Creates (id null) or updates a file from [metadata] and, when given, its [content]. */
    private fun save(ex: HttpExchange, id: String?, metadata: JsonObject, content: ByteArray?, fields: String?) {
        val now = System.currentTimeMillis()
        val meta = if (id == null) {
            Meta(newId(), "Untitled", listOf("root"), BINARY, now, now, 0).also { files[it.id] = it }
        } else files[id] ?: return notFound(ex, id)
        metadata.get("name")?.asString?.let { meta.name = it }
        // Parents are set only on create. An update ignores parents in the body and also the
        // addParents and removeParents query parameters that Drive uses to move a file.
        if (id == null) metadata.getAsJsonArray("parents")?.let { p -> meta.parents = p.map { it.asString } }
        metadata.get("mimeType")?.asString?.let { meta.mimeType = it }
        meta.modifiedTime = metadata.get("modifiedTime")?.asString?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() } ?: now
        if (content != null) write(meta, content) else {
            if (id == null) write(meta, ByteArray(0)) else saveIndex()
        }
        send(ex, 200, json(meta, fields?.let { topFields(it) } ?: DEFAULT_FIELDS))
    }

    // ---- uploads ----

    private fun startUpload(ex: HttpExchange, id: String?, query: Map<String, String>, body: ByteArray) {
        if (id != null && id !in files) return notFound(ex, id)
        when (query["uploadType"]) {
            "media" -> save(ex, id, JsonObject(), body, query["fields"])
            "multipart" -> {
                val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                val boundary = Regex("""boundary="?([^";]+)"?""").find(type)?.groupValues?.get(1)
                    ?: return error(ex, 400, "badContent", "Missing multipart boundary")
                val parts = multipart(body, boundary)
                if (parts.size != 2) return error(ex, 400, "badContent", "Expected metadata and media parts")
                save(ex, id, metadata(parts[0]), parts[1], query["fields"])
            }
            "resumable" -> {
                val uploadId = newId()
                val total = ex.requestHeaders.getFirst("X-Upload-Content-Length")?.toLongOrNull()
                uploads[uploadId] = Upload(id, metadata(body), total, query["fields"])
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
                val target = "http://$host/upload/drive/v3/files" + (id?.let { "/$it" } ?: "")
                ex.responseHeaders.set("Location", "$target?uploadType=resumable&upload_id=$uploadId")
                ex.sendResponseHeaders(200, -1)
            }
            else -> error(ex, 400, "invalidParameter", "Unknown uploadType ${query["uploadType"]}")
        }
    }

    /** One chunk of a resumable upload, placed by its Content-Range ("bytes a-b/total"; an empty last chunk names no a-b). */
    private fun resumeUpload(ex: HttpExchange, uploadId: String, body: ByteArray) {
        val upload = uploads[uploadId] ?: return error(ex, 404, "notFound", "Upload session not found")
        val range = Regex("""bytes (\d+)-(\d+)/(\d+|\*)|bytes \*/(\d+|\*)""")
            .find(ex.requestHeaders.getFirst("Content-Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toLongOrNull() ?: upload.data.size().toLong()
        val totalText = range?.let { it.groupValues[3].ifEmpty { it.groupValues[4] } }
        val total = totalText?.toLongOrNull() ?: upload.total
        if (body.isNotEmpty()) {
            if (start != upload.data.size().toLong()) {
                val kept = upload.data.toByteArray().copyOf(start.toInt())
                upload.data.reset()
                upload.data.write(kept)
            }
            upload.data.write(body)
        }
        val received = upload.data.size().toLong()
        if (total != null && received >= total) {
            uploads.remove(uploadId)
            save(ex, upload.fileId, upload.metadata, upload.data.toByteArray(), upload.fields)
        } else {
            if (received > 0) ex.responseHeaders.set("Range", "bytes=0-${received - 1}")
            ex.sendResponseHeaders(308, -1)
        }
    }

    private fun multipart(body: ByteArray, boundary: String): List<ByteArray> {
        val delimiter = "--$boundary".toByteArray()
        val marks = ArrayList<Int>()
        var i = indexOf(body, delimiter, 0)
        while (i >= 0) {
            marks += i
            i = indexOf(body, delimiter, i + delimiter.size)
        }
        val crlf2 = "\r\n\r\n".toByteArray()
        return marks.zipWithNext().map { (a, b) ->
            val headersEnd = indexOf(body, crlf2, a + delimiter.size)
            val from = if (headersEnd in 0 until b) headersEnd + 4 else a + delimiter.size + 2
            body.copyOfRange(from, maxOf(from, b - 2))
        }
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- storage and JSON ----

    private fun write(meta: Meta, content: ByteArray) {
        File(folder, "${meta.id}.bin").writeBytes(content)
        meta.size = content.size.toLong()
        saveIndex()
    }

    private fun saveIndex() {
        val tmp = File(folder, "$INDEX.tmp")
        tmp.writeText(gson.toJson(files.values.toList()))
        tmp.renameTo(File(folder, INDEX))
    }

    private fun space(meta: Meta) = if (APP_DATA in meta.parents) APP_DATA else "drive"

    private fun json(meta: Meta, fields: Set<String>): JsonObject {
        val all = JsonObject().apply {
            addProperty("kind", "drive#file")
            addProperty("id", meta.id)
            addProperty("name", meta.name)
            addProperty("mimeType", meta.mimeType)
            add("parents", JsonArray().apply { meta.parents.forEach { add(it) } })
            add("spaces", JsonArray().apply { add(space(meta)) })
            addProperty("size", meta.size.toString())
            addProperty("modifiedTime", Instant.ofEpochMilli(meta.modifiedTime).toString())
            addProperty("createdTime", Instant.ofEpochMilli(meta.createdTime).toString())
            addProperty("trashed", false)
        }
        if ("*" in fields) return all
        // Unknown names in the fields selector are silently dropped, where Drive rejects such a
        // selector with 400.
        return JsonObject().apply { all.entrySet().filter { it.key in fields }.forEach { add(it.key, it.value) } }
    }

    /**
     * A body that is not a JSON object throws here and reaches the 500 backendError handler set in
     * start, where Drive answers 400.
     */
    private fun metadata(body: ByteArray): JsonObject =
        if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject

    private fun notFound(ex: HttpExchange, id: String) = error(ex, 404, "notFound", "File not found: $id.")

    private fun error(ex: HttpExchange, code: Int, reason: String, message: String) {
        val detail = JsonObject().apply {
            addProperty("domain", "global")
            addProperty("reason", reason)
            addProperty("message", message)
        }
        send(ex, code, JsonObject().apply {
            add("error", JsonObject().apply {
                addProperty("code", code)
                addProperty("message", message)
                add("errors", JsonArray().apply { add(detail) })
            })
        })
    }

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val DEFAULT_PORT = 8092
        const val APP_DATA = "appDataFolder"
        private const val INDEX = "index.json"
        private const val BINARY = "application/octet-stream"
        private val DEFAULT_FIELDS = setOf("kind", "id", "name", "mimeType")

        /** Property norvinia.drive.data, else norvinia-drive-standin in the temp folder. */
        fun defaultFolder(): File =
            System.getProperty("norvinia.drive.data")?.let { File(it) }
                ?: File(System.getProperty("java.io.tmpdir"), "norvinia-drive-standin")

        private fun newId() = "1" + UUID.randomUUID().toString().replace("-", "").take(32)

        /** The top-level names of a fields selector: "nextPageToken, files(id, name)" → {nextPageToken, files}. */
        private fun topFields(fields: String): Set<String> {
            val names = HashSet<String>()
            var depth = 0
            val current = StringBuilder()
            for (c in "$fields,") when {
                c == '(' -> depth++
                c == ')' -> depth--
                c == ',' && depth == 0 -> { names += current.toString().trim(); current.clear() }
                depth == 0 -> current.append(c)
            }
            return names.filter { it.isNotEmpty() }.toSet()
        }

        /** The names inside "[key](...)" of a fields selector; all when [key] is named bare; null when absent. */
        private fun subFields(fields: String, key: String): Set<String>? {
            val inner = Regex("""\b$key\(([^)]*)\)""").find(fields)?.groupValues?.get(1)
                ?: return if (key in topFields(fields)) setOf("*") else null
            return inner.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }

        private fun params(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }

        /** Arguments: [port (8092)] [folder (see defaultFolder)]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: DEFAULT_PORT
            val folder = args.getOrNull(1)?.let { File(it) } ?: defaultFolder()
            val server = DriveStandIn(port, folder).start()
            println("Drive stand-in: ${server.url} (files in ${folder.absolutePath})")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
