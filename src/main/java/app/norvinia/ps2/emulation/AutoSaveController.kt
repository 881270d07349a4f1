package app.norvinia.ps2.emulation

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.norvinia.ps2.R
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves the running game to slot [SLOT] on exit, and once the game is running puts back
 * either that save or the one requested from My Games.
 */
class AutoSaveController(
    private val activity: AppCompatActivity,
    private val enabled: Boolean,
    private val requested: NativeAppBridge.SaveEntry? = null,
) {
    private enum class Restore { NONE, PENDING, RUNNING, DONE }

    /**
     * Pending whenever a save was requested, so a My Games load still happens with auto save off.
     */
    private var restore = if (enabled || requested != null) Restore.PENDING else Restore.NONE
    private var restoreJob: Job? = null
    private var saving = false

    /**
     * Starts putting the save back once the game is running. Does nothing unless a restore
     * is pending and not yet started, so it is safe to call repeatedly.
     */
    fun restoreWhenReady(canResume: () -> Boolean) {
        // Repeated calls are ignored, and so are calls after the restore finished or was
        // cancelled.
        if (restore != Restore.PENDING || restoreJob != null) return
        restoreJob = activity.lifecycleScope.launch {
            if (!withContext(Dispatchers.IO) { waitUntilRunning() }) {
                Log.i(TAG, "game did not start in time, no restore")
                restore = Restore.DONE
                return@launch
            }
            val marker = markerFile()
            // Only auto restores check the marker; a requested save is always attempted.
            if (requested == null && marker.exists()) {
                // A marker left behind means the previous restore never came back.
                Log.w(TAG, "previous restore crashed, skipping it")
                marker.delete()
                restore = Restore.DONE
                toast(R.string.autosave_restore_failed)
                return@launch
            }
            val entry = requested
                ?: withContext(Dispatchers.IO) { NativeAppBridge.newestLoadableEntry(SLOT) }
            if (entry == null) {
                restore = Restore.DONE
                return@launch
            }
            restore = Restore.RUNNING
            val loaded = withContext(Dispatchers.IO) {
                // The marker exists only while the load runs. If the process dies mid-load, it
                // stays behind and the next ordinary launch skips restoring.
                marker.writeText(entry.origin)
                // A load that throws counts as failed. The marker is deleted either way.
                runCatching { NativeAppBridge.loadStateEntry(entry) }.getOrDefault(false).also { marker.delete() }
            }
            restore = Restore.DONE
            Log.i(TAG, "restore slot ${entry.slot} (${entry.origin}, requested=${requested != null}) loaded=$loaded")
            if (loaded) {
                if (canResume()) NativeAppBridge.resume()
                toast(if (requested != null) R.string.my_games_save_loaded else R.string.autosave_restored)
            } else {
                toast(if (requested != null) R.string.my_games_save_load_failed else R.string.autosave_restore_failed)
            }
        }
    }

    /** Cancels a restore that is still waiting for the game to start. */
    fun cancelRestore() {
        // Once the load is running it is not cancelled; this only stops the wait.
        if (restore != Restore.PENDING) return
        restoreJob?.cancel()
        restore = Restore.DONE
    }

    /**
     * Saves, then calls [exit]. Always calls it, whether the save worked or not, and calls it
     * right away when auto save is off or a restore has not finished.
     */
    fun saveThenExit(exit: () -> Unit) {
        // Saving is never reset, so once a save starts every later call is ignored.
        if (saving) return
        // While a restore is pending or loading, saving would overwrite slot SLOT before its
        // contents were put back, so this exits without saving.
        if (!enabled || restore == Restore.PENDING || restore == Restore.RUNNING) {
            exit()
            return
        }
        saving = true
        toast(R.string.autosave_saving)
        activity.lifecycleScope.launch {
            // Retried once after a short run if the memory card was busy.
            val saved = withContext(Dispatchers.IO) {
                // The retry runs only when the first save failed and the memory card reports busy.
                save() || (NativeAppBridge.isMemcardBusy() && run {
                    NativeAppBridge.resume()
                    delay(MEMCARD_RETRY_MS)
                    save()
                })
            }
            Log.i(TAG, "autosave slot $SLOT saved=$saved")
            exit()
        }
    }

    private fun save(): Boolean {
        // Any failure counts as not saved.
        return runCatching { NativeAppBridge.saveStateToSlot(SLOT) }.getOrElse { false }
    }

    /**
     * Polls until the game has a serial and a frame rate above zero, or gives up after
     * [READY_TIMEOUT_MS].
     */
    private suspend fun waitUntilRunning(): Boolean {
        // With 60000 ms and 500 ms polls, that is about 120 checks at most.
        val deadline = System.currentTimeMillis() + READY_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val serial = NativeAppBridge.getGameSerial()
            // A failing frame rate read counts as not running yet.
            val fps = runCatching { NativeAppBridge.getFPS() }.getOrElse { 0f }
            if (!serial.isNullOrEmpty() && fps > 0f) return true
            delay(READY_POLL_MS)
        }
        return false
    }

    /** Exists while a restore is loading; one per core. */
    private fun markerFile() = File(
        activity.filesDir,
        if (NativeAppBridge.useArmSX2) "autosave_restoring_advanced"
        else "autosave_restoring_default"
    )

    private fun toast(res: Int) = Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()

    companion object {
        const val SLOT = 7

        const val EXTRA_ENABLED = "autoSave"

        /** Name a saved game to put back when opened from My Games. */
        const val EXTRA_LOAD_PATH = "loadSavePath"
        const val EXTRA_LOAD_SLOT = "loadSaveSlot"
        const val EXTRA_LOAD_ADVANCED = "loadSaveAdvanced"

        private const val TAG = "AutoSave"

        /**
         * What a My Games launch should put back, or null for an ordinary launch.
         */
        fun requestedSave(intent: Intent, armsx2: Boolean): NativeAppBridge.SaveEntry? {
            val path = intent.getStringExtra(EXTRA_LOAD_PATH) ?: return null
            // A missing or negative slot means an ordinary launch.
            val slot = intent.getIntExtra(EXTRA_LOAD_SLOT, -1).takeIf { it >= 0 } ?: return null
            val advancedSlot = intent.getBooleanExtra(EXTRA_LOAD_ADVANCED, false)
            return when {
                // Without ArmSX2 an advanced slot cannot be requested, and the path is dropped.
                !armsx2 && advancedSlot -> null
                !armsx2 -> NativeAppBridge.SaveEntry(slot, "default", null)
                advancedSlot -> NativeAppBridge.SaveEntry(slot, "advanced", path)
                else -> NativeAppBridge.SaveEntry(slot, "default", path)
            }
        }
        private const val READY_TIMEOUT_MS = 60_000L
        private const val READY_POLL_MS = 500L
        private const val MEMCARD_RETRY_MS = 1500L
    }
}
