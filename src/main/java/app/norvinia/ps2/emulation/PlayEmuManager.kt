package app.norvinia.ps2.emulation

import android.content.Context
import java.io.File

/**
 * The default engine (the core behind VirtualMachineManager / BootablesInterop), set up once per
 * process at start: its games folder (filesDir/games, where the images it boots are) exists.
 */
object PlayEmuManager {
    @Volatile
    var initialized = false
        private set

    fun initialize(context: Context) {
        if (initialized) return
        File(context.filesDir, "games").mkdirs()
        initialized = true
    }
}
