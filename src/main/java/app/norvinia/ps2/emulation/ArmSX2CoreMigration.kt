package app.norvinia.ps2.emulation

import android.util.Log
import java.io.File

/**
 * Keeps the ARMSX2 data root usable across core updates. The version of the core that last ran
 * is kept in a stamp file in the data root; when another core version starts, the caches that the
 * old core built (shader and pipeline caches under `cache/`) are dropped so the new core rebuilds
 * them. Settings, memory cards and save states are left alone. Same version: nothing happens.
 */
object ArmSX2CoreMigration {

    private const val TAG = "ArmSX2Migration"
    private const val STAMP = ".core_version"
    private const val CACHE_DIR = "cache"

    fun run(dataRoot: File, coreVersion: String) {
        val stamp = File(dataRoot, STAMP)
        val previous = runCatching { stamp.readText().trim() }.getOrNull()
        if (previous == coreVersion) return
        // A first run (no stamp) has no old caches to drop.
        if (previous != null) {
            val dropped = File(dataRoot, CACHE_DIR).deleteRecursively()
            Log.i(TAG, "core $previous -> $coreVersion: caches dropped=$dropped")
        }
        runCatching { stamp.writeText(coreVersion) }
            .onFailure { Log.w(TAG, "could not write the core version stamp", it) }
    }
}
