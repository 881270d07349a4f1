package app.norvinia.ps2.emulation

import android.content.Context
import android.util.Log
import app.norvinia.ps2.settings.cheats.CheatsRepository
import kotlinx.coroutines.delay
import kr.co.iefriends.pcsx2v2.NativeApp

private const val TAG = "ArmSX2V2"

/** Frames must keep coming for this long before a session with a custom driver counts as stable. */
private const val DRIVER_STABLE_MS = 15_000L
private const val DRIVER_POLL_MS = 1_000L

/**
 * Runs on the IO dispatcher once the running game's serial is known: applies that game's cheats
 * to the core; this also remembers serial ↔ game file, which `CheatsRepository.enableFlagFor`
 * reads at the next boot.
 */
fun onGameSerialReady(activity: ArmSX2V2EmulationActivity, context: Context, serial: String) {
    runCatching { CheatsRepository.applyToRunningGame(context, activity.gameFilename, serial) }
        .onFailure { Log.e(TAG, "applying cheats for $serial failed", it) }
}

/**
 * Waits until the game has produced frames for [DRIVER_STABLE_MS] in total with the custom driver
 * (paused time does not count), then closes the driver session so its boot marker is not taken
 * for a crash on the next launch. Cancelled with the caller's job.
 */
suspend fun waitForDriverSession(activity: ArmSX2V2EmulationActivity) {
    var running = 0L
    while (running < DRIVER_STABLE_MS) {
        delay(DRIVER_POLL_MS)
        if (runCatching { NativeApp.getFPS() }.getOrDefault(0f) > 0f) running += DRIVER_POLL_MS
    }
    Log.i(TAG, "driver session stable")
    GpuDriverManager.onSessionStable(activity)
}
