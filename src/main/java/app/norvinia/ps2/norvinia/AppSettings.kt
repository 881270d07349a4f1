package app.norvinia.ps2.norvinia

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.norvinia.ps2.emulation.GpuDriverManager
import app.norvinia.ps2.norvinia.models.RemoteSettings
import app.norvinia.ps2.norvinia.models.User
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * App-wide settings: the signed-in user, the emulator engine, auto-save, the download cool-down,
 * start-up notice flags, the grid layout, and the server's remote settings.
 *
 * Servers: the game server's address is ApiInterface.baseUrl, read from the system property
 * `norvinia.api.url` (default `http://127.0.0.1:8089/`), so runs and tests point it at this
 * machine. The remote settings ([remoteSettings]) come from that server's `GET settings`
 * ([loadRemoteSettings]), asked once per process by [initDialogVariables].
 */
object AppSettings {

    private const val TAG = "AppSettings"
    private const val USER_KEY = "app_user_json"
    private const val ENGINE_KEY = "emulator_engine"
    private const val AUTO_SAVE_KEY = "auto_save_enabled"
    private const val SOCIAL_NOTICE_KEY = "noticed_social_networks_to_play"

    private val gson = Gson()

    /** Layout values the screens read while composing. */
    object Mutable {
        var columnSize by mutableIntStateOf(3)

        /** Written on rotation; the same value the grid reads ([columnSize]). */
        var newColumnSize: Int
            get() = columnSize
            set(value) {
                columnSize = value
            }

        var isVertical by mutableStateOf(true)
    }

    // ---- user ----

    @Volatile
    private var user: User? = null
    @Volatile
    private var userLoaded = false

    /** The signed-in user as last stored, or null. */
    fun getUser(context: Context): User? {
        if (!userLoaded) {
            val json = SharedPreferencesManager.getString(context, USER_KEY)
            user = json?.let {
                try {
                    gson.fromJson(it, User::class.java)
                } catch (e: Exception) {
                    Log.w(TAG, "stored user unreadable", e)
                    null
                }
            }
            userLoaded = true
        }
        return user
    }

    fun setUser(context: Context, user: User) {
        SharedPreferencesManager.setString(context, USER_KEY, gson.toJson(user))
        this.user = user
        userLoaded = true
    }

    // ---- emulator ----

    fun getEmulatorEngine(context: Context): String =
        SharedPreferencesManager.getString(context, ENGINE_KEY) ?: "default"

    fun setEmulatorEngine(context: Context, engine: String) {
        SharedPreferencesManager.setString(context, ENGINE_KEY, engine)
    }

    /** True for the ARMSX2 engine keys ("armsx2"). */
    fun isArmSX2Engine(engine: String): Boolean = engine.startsWith("armsx2")

    fun isAutoSaveEnabled(context: Context): Boolean =
        SharedPreferencesManager.getBoolean(context, AUTO_SAVE_KEY, true)

    fun setAutoSaveEnabled(context: Context, enabled: Boolean) {
        SharedPreferencesManager.setBoolean(context, AUTO_SAVE_KEY, enabled)
    }

    // ---- downloads ----

    /** Free users wait [newDownloadSystemTime] minutes between downloads. */
    var useNewDownloadSystem = true
    var newDownloadSystemTime = 30L

    // ---- start-up notices ----

    /** The share-to-play notice was seen; read from storage by [initDialogVariables]. */
    var noticedSocialNetworksToPlay = false

    fun noticedSocialNetworksOk(context: Context) {
        noticedSocialNetworksToPlay = true
        SharedPreferencesManager.setBoolean(context, SOCIAL_NOTICE_KEY, true)
    }

    fun initDialogVariables(context: Context) {
        noticedSocialNetworksToPlay = SharedPreferencesManager.getBoolean(context, SOCIAL_NOTICE_KEY)
        // The server's GPU-driver kill switch is stored for GpuDriverManager when the settings arrive.
        val appContext = context.applicationContext
        if (!remoteSettingsLoaded) remoteSettingsListener += {
            GpuDriverManager.saveRemote(appContext, remoteSettings?.gpuDrivers?.toString())
        }
        loadRemoteSettings()
    }

    // ---- remote settings ----

    @Volatile
    var remoteSettings: RemoteSettings? = null
    @Volatile
    var remoteSettingsLoaded = false

    /** Run once on the main thread when the remote settings arrive, then dropped. */
    val remoteSettingsListener: MutableList<() -> Unit> = java.util.Collections.synchronizedList(mutableListOf())

    @Volatile
    private var remoteSettingsLoading = false

    /** Asks the game server for its settings unless they are loaded or on their way. */
    fun loadRemoteSettings() {
        if (remoteSettingsLoaded || remoteSettingsLoading) return
        remoteSettingsLoading = true
        ApiInterface.create().getRemoteSettings().enqueue(object : Callback<RemoteSettings> {
            override fun onResponse(call: Call<RemoteSettings>, response: Response<RemoteSettings>) {
                remoteSettingsLoading = false
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    Log.w(TAG, "remote settings: HTTP ${response.code()}")
                    return
                }
                Handler(Looper.getMainLooper()).post {
                    remoteSettings = body
                    remoteSettingsLoaded = true
                    val listeners = synchronized(remoteSettingsListener) {
                        remoteSettingsListener.toList().also { remoteSettingsListener.clear() }
                    }
                    listeners.forEach { it() }
                }
            }

            override fun onFailure(call: Call<RemoteSettings>, t: Throwable) {
                remoteSettingsLoading = false
                Log.w(TAG, "remote settings not loaded: ${t.message}")
            }
        })
    }
}
