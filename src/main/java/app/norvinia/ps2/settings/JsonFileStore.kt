package app.norvinia.ps2.settings

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException

/**
 * One JSON object kept in the file [fileName] of a folder. Reads and read-modify-writes of the same
 * file are serialized (the UI thread and IO threads both save), and a write goes to a temporary
 * file that then replaces the old one, so a crash never leaves half a file.
 */
class JsonFileStore(val fileName: String) {

    fun file(dir: File): File = File(dir, fileName)

    /** The stored object; an empty one when the file is absent or does not hold a JSON object. */
    fun read(dir: File): JsonObject = synchronized(lockFor(file(dir))) { readUnlocked(file(dir)) }

    /**
     * Runs [block] on the stored object and writes it back when it changed. Returns true when the
     * file was written; false when nothing changed or the write failed.
     */
    fun update(dir: File, block: (JsonObject) -> Unit): Boolean {
        val target = file(dir)
        synchronized(lockFor(target)) {
            val root = readUnlocked(target)
            val before = root.toString()
            block(root)
            val after = root.toString()
            if (after == before && target.exists()) return false
            return try {
                writeAtomically(target, after)
                true
            } catch (e: IOException) {
                Log.e(TAG, "could not write ${target.name}", e)
                false
            }
        }
    }

    /** Replaces the stored file by [source] when it holds a JSON object; false otherwise. */
    fun replaceWith(dir: File, source: File): Boolean {
        val target = file(dir)
        val text = runCatching { source.readText() }.getOrNull() ?: return false
        val valid = runCatching { JsonParser.parseString(text).isJsonObject }.getOrDefault(false)
        if (!valid) {
            Log.w(TAG, "${source.name} is not a JSON object; ${target.name} kept")
            return false
        }
        synchronized(lockFor(target)) {
            return try {
                writeAtomically(target, text)
                true
            } catch (e: IOException) {
                Log.e(TAG, "could not replace ${target.name}", e)
                false
            }
        }
    }

    private fun readUnlocked(f: File): JsonObject {
        if (!f.isFile) return JsonObject()
        return runCatching {
            val element = JsonParser.parseString(f.readText())
            if (element.isJsonObject) element.asJsonObject else JsonObject()
        }.onFailure { Log.e(TAG, "${f.name} unreadable; starting empty", it) }
            .getOrDefault(JsonObject())
    }

    private fun writeAtomically(target: File, text: String) {
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeText(text)
        if (!temporary.renameTo(target)) {
            // Some file systems refuse to rename over an existing file.
            target.delete()
            if (!temporary.renameTo(target)) throw IOException("rename to ${target.name} failed")
        }
    }

    private companion object {
        const val TAG = "JsonFileStore"
        private val locks = HashMap<String, Any>()

        fun lockFor(f: File): Any = synchronized(locks) { locks.getOrPut(f.absolutePath) { Any() } }
    }
}
