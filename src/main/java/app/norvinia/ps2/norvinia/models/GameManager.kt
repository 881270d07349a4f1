package app.norvinia.ps2.norvinia.models

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.norvinia.ps2.norvinia.ConsoleType
import app.norvinia.ps2.norvinia.NotificationController
import com.google.gson.annotations.SerializedName
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An installed or downloading game; the list of these is what the device keeps (Gson), so the
 * favourite flag, status and download id survive restarts. Transient fields are screen/download
 * state only.
 *
 * Status codes: 0 waiting, 1 downloaded (installing), 2 installed/playable, 3 download error,
 * 4 add error, 5 downloading, 6 adding, 7 blank tile. Setting [status], [progress] or [favorite]
 * tells every registered [Listener].
 */
class GameManager(
    var id: Int = 0,
    var title: String = "",
    /** Cover image URL. */
    var logo: String = "",
    /** Local file of the cropped icon. */
    @SerializedName("icon_path") var iconPath: String = "",
    @SerializedName("game_file_name") var gameFileName: String = "",
    @SerializedName("game_type") var gameType: String = "",
    @SerializedName("console_type") var consoleType: ConsoleType = ConsoleType.PS2,
    /** 1 = advanced emulator. */
    var emu: Int = 0,
) {
    class Listener(
        val onStatusListener: (Int) -> Unit,
        val onFavoriteListener: (Boolean) -> Unit,
        val onProgressListener: (Float) -> Unit,
    )

    @Transient
    private var listeners = CopyOnWriteArrayList<Listener>()

    var status: Int = 0
        set(value) {
            field = value
            listeners().forEach { it.onStatusListener(value) }
        }

    /** Download progress, 0-100. */
    var progress: Float = 0f
        set(value) {
            field = value
            listeners().forEach { it.onProgressListener(value) }
        }

    /** Read in composition, this follows every favourite change (Favorites tab). */
    var favorite: Boolean = false
        get() {
            favoriteChanges.intValue
            return field
        }
        set(value) {
            field = value
            favoriteChanges.intValue++
            listeners().forEach { it.onFavoriteListener(value) }
        }

    /** The same flag as [favorite]. */
    @set:JvmName("setIsFavorite")
    var isFavorite: Boolean
        get() = favorite
        set(value) {
            favorite = value
        }

    /** Fetch download id, 0 = none. */
    @SerializedName("download_id") var downloadId: Int = 0

    @Transient var etaText: String = ""
    @Transient var notificationController: NotificationController? = null

    @Transient var statusMutable: MutableState<Int> = mutableStateOf(0)
    @Transient var favoriteMutable: MutableState<Boolean> = mutableStateOf(false)
    @Transient var progressMutable: MutableState<Float> = mutableStateOf(0f)

    fun addListener(listener: Listener) {
        listeners().add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners().remove(listener)
    }

    // Gson leaves transient fields unset when it builds an instance without running the
    // constructor, so the list is created on first use.
    private fun listeners(): CopyOnWriteArrayList<Listener> {
        @Suppress("SENSELESS_COMPARISON")
        if (listeners == null) listeners = CopyOnWriteArrayList()
        return listeners
    }

    private companion object {
        val favoriteChanges = mutableIntStateOf(0)
    }
}
