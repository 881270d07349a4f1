package app.norvinia.ps2.settings

import android.content.Context
import com.google.gson.JsonObject
import java.io.File

/**
 * `filesDir/games_setting.json`: one entry per game file name (plus "default" and "bios"), each a
 * JSON string holding that game's [SettingsSaves] fields.
 */
object GamesSettingsStore {
    const val FILE_NAME = "games_setting.json"

    private val store = JsonFileStore(FILE_NAME)

    fun file(context: Context): File = store.file(context.filesDir)

    fun read(context: Context): JsonObject = store.read(context.filesDir)

    /** Read-modify-write of the whole file; true when it was written. */
    fun update(context: Context, block: (JsonObject) -> Unit): Boolean = store.update(context.filesDir, block)

    /** Takes a downloaded copy (Drive sync) when it holds a JSON object. */
    fun replaceWith(context: Context, downloaded: File): Boolean = store.replaceWith(context.filesDir, downloaded)
}
