/*
 * Below API 34, a foreground service keeps the CPU and Wi-Fi awake while DownloadKeeper reports
 * tracked work as alive. A start command enters the foreground, takes the locks and schedules a
 * check 20 s later. Each check either stops the service or schedules the next one 60 s out.
 * Progress ticks renew the locks, and a check drops them after 180 s without a tick.
 */
package app.norvinia.ps2.norvinia

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class DownloadService : Service() {

    companion object {
        private const val TAG = "DownloadService"

        /**
         * This is both the wake-lock timeout and how long checkWork waits without a progress tick
         * before releasing the locks.
         */
        private const val LOCK_TIMEOUT_MS = 180_000L

        private const val LOCK_RENEW_MS = 30_000L

        @Volatile private var instance: DownloadService? = null

        /**
         * The start is skipped while a live instance isn't stopping. A failure to start is only
         * logged, so callers get no signal.
         */
        fun start(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
            val live = instance
            if (live != null && !live.stopping) return
            try {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    Intent(context.applicationContext, DownloadService::class.java),
                )
            } catch (e: Exception) {
                Log.w(TAG, "start failed: ${e.message}")
            }
        }

        fun refresh() {
            // The post goes to the main looper, so this check runs on the same thread as the
            // handler's scheduled checks.
            Handler(Looper.getMainLooper()).post { instance?.checkWork() }
        }

        fun onProgressTick() {
            instance?.holdLocks()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var lastStartId = 0
    /**
     * This counter is bumped on each start command. checkWork captures it so that a result
     * arriving after a newer start is dropped.
     */
    private var startGeneration = 0

    @Volatile private var stopping = false
    @Volatile private var lastProgressAt = 0L
    @Volatile private var lastLockRenewAt = 0L

    override fun onCreate() {
        super.onCreate()
        instance = this
        wakeLock =
            (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norvinia:game_download")
                .apply { setReferenceCounted(false) }
        wifiLock =
            (applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager)
                ?.let { wifi ->
                    @Suppress("DEPRECATION")
                    wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "norvinia:game_download")
                }
                ?.apply { setReferenceCounted(false) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        startGeneration++
        stopping = false
        instance = this

        // If the service can't enter the foreground it stops at once. Setting stopping keeps
        // start() from treating it as live.
        if (!enterForeground()) {
            stopping = true
            stopSelf(startId)
            return START_NOT_STICKY
        }
        holdLocks()
        // Any pending check is replaced, so repeated starts leave only one check, scheduled 20 s
        // out.
        handler.removeCallbacks(checkRunnable)
        handler.postDelayed(checkRunnable, DownloadKeeper.FIRST_CHECK_MS)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        releaseLocks()
        // The shared reference is cleared only if no newer instance has replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun enterForeground(): Boolean =
        try {
            startForeground(
                DownloadKeeper.NOTIFICATION_ID,
                DownloadKeeper.buildNotification(this),
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed: ${e.message}")
            false
        }

    private val checkRunnable = Runnable { checkWork() }

    private fun checkWork() {
        handler.removeCallbacks(checkRunnable)
        if (stopping) return
        val generation = startGeneration

        DownloadKeeper.checkWork { alive, total, downloaded ->
            // Ignore results that belong to an earlier start command
            if (stopping || generation != startGeneration) return@checkWork

            if (!alive) {
                stopNow()
                return@checkWork
            }

            // For example, with the last tick at 100 s and a check at 290 s, 190 s exceeds 180 s,
            // so the locks are released. Checks keep running, and the next tick takes the locks
            // again.
            if (SystemClock.elapsedRealtime() - lastProgressAt > LOCK_TIMEOUT_MS) {
                releaseLocks()
            }

            handler.postDelayed(checkRunnable, DownloadKeeper.CHECK_INTERVAL_MS)
        }
    }

    private fun stopNow() {
        stopping = true
        handler.removeCallbacks(checkRunnable)
        releaseLocks()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // This stops only if lastStartId is still the newest start id, so a start that arrived in
        // between keeps the service running.
        stopSelfResult(lastStartId)
    }

    private fun holdLocks() {
        val now = SystemClock.elapsedRealtime()
        lastProgressAt = now
        if (stopping) return
        // For example, after a renewal at 10 s, a tick at 25 s returns here and a tick at 41 s
        // renews. Each renewal restarts the 180 s wake-lock timeout.
        if (now - lastLockRenewAt < LOCK_RENEW_MS) return
        lastLockRenewAt = now
        try {
            wakeLock?.acquire(LOCK_TIMEOUT_MS)
            // The Wi-Fi lock has no timeout and is taken only when not already held.
            wifiLock?.takeIf { !it.isHeld }?.acquire()
        } catch (e: Exception) {
            Log.w(TAG, "lock failed: ${e.message}")
        }
    }

    private fun releaseLocks() {
        // Resetting this time lets the next holdLocks call take the locks without waiting out
        // LOCK_RENEW_MS.
        lastLockRenewAt = 0
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
            if (wifiLock?.isHeld == true) wifiLock?.release()
        } catch (e: Exception) {
            Log.w(TAG, "release failed: ${e.message}")
        }
    }
}
