package app.norvinia.ps2.start

import androidx.compose.runtime.MutableState
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.lib.DriveWork
import standin.drive.DriveStandIn
import standin.gameserver.GameServerStandIn
import standin.online.OnlineUsersStandIn
import standin.userserver.UserServerStandIn
import java.nio.file.Files

/**
 * Starts the stand-in servers of stubs/ on free ports of this machine, once per class loader, and points the app's
 * settings (system properties) at them: the game server with the online-users socket.io server, the user server
 * and the Drive server.
 */
object StandInServers {
    lateinit var online: OnlineUsersStandIn
    lateinit var game: GameServerStandIn
    lateinit var user: UserServerStandIn
    lateinit var drive: DriveStandIn

    @Synchronized
    fun start() {
        if (::game.isInitialized) return
        deviceRetrofit()
        online = OnlineUsersStandIn(0).start()
        game = GameServerStandIn(0).apply {
            online = this@StandInServers.online
            usersOnlineService = this@StandInServers.online.url
        }.start()
        user = UserServerStandIn(0).start()
        drive = DriveStandIn(0, Files.createTempDirectory("drive").toFile()).start()
        System.setProperty("norvinia.api.url", game.url)
        System.setProperty("norvinia.user.url", user.url)
        System.setProperty("norvinia.drive.url", drive.url)
    }

    /**
     * Retrofit picks its platform from `java.vm.name` once per class loader; on a device ("Dalvik") it calls back on
     * the main thread. The host's JVM answers otherwise, so Retrofit's platform is set up here as on a device.
     */
    private fun deviceRetrofit() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, javaClass.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }
}

/**
 * What a new run of the app starts without, as after its process ended: the Google account, the Drive state and the
 * pad editor's change listeners held in memory. Stored preferences, files and the stand-ins' data are kept.
 */
fun newAppProcess() {
    LoginWithGoogle::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
    @Suppress("UNCHECKED_CAST")
    (LoginWithGoogle::class.java.getDeclaredField("account\$delegate").apply { isAccessible = true }.get(null) as MutableState<Any?>).value = null
    listOf("autoSyncStarted", "padUploadAdded").forEach {
        DriveWork::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false)
    }
    CleanPadManager.onChangedListener.clear()
    DriveWork.setReady(false); DriveWork.enabled = false; DriveWork.clearClient()
    DriveWork.setTotalKBinDrive(0); DriveWork.setTotalFilesInDrive(0)
}
