package app.norvinia.ps2.user.mygames

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Caches each game's PS2 product serial in one JSON file (game_serials.json),
 * read once from the ISO when first needed. A game whose serial can't be
 * determined is remembered as "" so it isn't re-read.
 */
internal object GameSerialCache {

    private const val FILE = "game_serials.json"

    /** Serial per game file name (null where unknown/not installed), cached across calls. */
    @Synchronized
    fun serialsFor(context: Context, gameFileNames: List<String>): Map<String, String?> {
        // Read on every call, so changes made to the file by anyone else are picked up.
        val cacheFile = File(context.filesDir, FILE)
        // A missing or unparsable file starts an empty cache, and every installed game is read
        // again.
        val cache = runCatching { JSONObject(cacheFile.readText()) }.getOrDefault(JSONObject())
        var dirty = false
        val out = LinkedHashMap<String, String?>(gameFileNames.size)
        for (name in gameFileNames) {
            when {
                cache.has(name) -> {
                    val v = cache.optString(name)
                    // "" marks a game whose serial couldn't be read; it comes back as null without
                    // opening the ISO again.
                    out[name] = v.ifEmpty { null }
                }
                else -> {
                    val iso = File(context.filesDir.absolutePath + "/games/" + name)
                    if (iso.isFile) {
                        val serial = IsoSerial.read(iso)
                        cache.put(name, serial ?: "")
                        out[name] = serial
                        dirty = true
                    } else {
                        out[name] = null
                    }
                }
            }
        }
        // Writes only when something new was read; if the write fails, those serials are simply
        // read again next call.
        if (dirty) runCatching { cacheFile.writeText(cache.toString()) }
        return out
    }
}
