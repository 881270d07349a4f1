/*
 * Keeps game downloads and installs alive in the background. On API 34 and up it schedules
 * DownloadJobService; below that it runs the foreground DownloadService. A shared set of
 * installing game ids is fed by installStarted and installFinished. checkWork uses that set,
 * together with the active downloads, to decide whether the background work may end.
 * buildNotification supplies the ongoing notification that DownloadService shows.
 */
package app.norvinia.ps2.norvinia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.norvinia.ps2.R
import com.pelreno.lemuroid.app.norvinia.FetchDownloader
import java.util.concurrent.ConcurrentHashMap

object DownloadKeeper {

    const val FIRST_CHECK_MS = 20_000L
    const val CHECK_INTERVAL_MS = 60_000L

    const val NOTIFICATION_ID = -7434
    private const val CHANNEL_ID = "game_downloads"

    /**
     * This is a concurrent set, so the download callback in checkWork can read it while installs
     * add and remove ids.
     */
    private val installing = ConcurrentHashMap.newKeySet<Int>()

    fun start(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            DownloadJobService.schedule(context)
        else DownloadService.start(context)
    }

    fun refresh() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            DownloadJobService.refresh()
        else DownloadService.refresh()
    }

    fun onProgressTick() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            DownloadService.onProgressTick()
    }

    /**
     * The id is recorded before starting, so any check the start triggers already counts this
     * install as alive.
     */
    fun installStarted(context: Context, gameId: Int) {
        installing.add(gameId)
        start(context)
    }

    fun installFinished(gameId: Int) {
        installing.remove(gameId)
        refresh()
    }

    /**
     * Only active downloads whose id matches the nonzero downloadId of a game with status other
     * than 2 count. If there are none, alive depends only on running installs. Negative amounts
     * are clamped to 0. For example, tracked totals of 500 and -1, with downloaded 200 and -1,
     * give total 500 and downloaded 200.
     */
    fun checkWork(onResult: (Boolean, Long, Long) -> Unit) {
        FetchDownloader.getActiveDownloads { active ->
            val trackedIds =
                synchronized(GameInstallManager.listLock) {
                    GameInstallManager.gameList
                        .filter { it.downloadId != 0 && it.status != 2 }
                        .map { it.downloadId }
                        .toSet()
                }
            val tracked = active.filter { it.id in trackedIds }
            val alive =
                if (tracked.isNotEmpty()) true
                else installing.isNotEmpty()
            val total = tracked.sumOf { it.total.coerceAtLeast(0L) }
            val downloaded = tracked.sumOf { it.downloaded.coerceAtLeast(0L) }
            onResult(alive, total, downloaded)
        }
    }

    /**
     * The channel is created on each call. Tapping the notification brings MainActivityNorvinia to
     * the front, reusing the instance on top instead of stacking a new one.
     */
    fun buildNotification(context: Context): Notification {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.download_service_title),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { setShowBadge(false) }
        )
        val intent =
            Intent(context, MainActivityNorvinia::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending =
            PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_notify)
            .setContentTitle(context.getString(R.string.download_service_title))
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pending)
            .build()
    }
}
