// Stand-in for GDownload (com.tanodxyz.gdownload), a download library that no registry here
// serves; the app used an extended copy whose calls take its GameManager. Only the members
// MainActivityNorvinia calls: init, alreadyDownloaded, startDownloadPlay, openGamePlay.
// Downloads are real: they go through the Fetch2 replacement (HTTP into
// filesDir/games/<gameFileName>, or <external files>/bios/ for a BIOS), with progress on the
// game's status/progress, an optional progress notification, and zip auto-extraction.
// Two things only the app knows are hooks it sets: where a game is downloaded from
// ([urlFor], by default [baseUrl] + the file name) and how a downloaded game is opened
// ([openGameHandler]); [onDownloadCompleted] hands a finished download to the installer.
package com.tanodxyz.gdownload

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.norvinia.ps2.norvinia.models.GameManager
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

object GDownload {
    private const val TAG = "GDownload"
    private const val CHANNEL_ID = "gdownload"

    /** Server folder the games are downloaded from, used by the default [urlFor]. */
    @JvmStatic
    @Volatile
    var baseUrl: String = System.getProperty("gdownload.baseUrl") ?: ""

    /** Download address of a game. */
    @JvmStatic
    @Volatile
    var urlFor: (GameManager) -> String = { game ->
        if (baseUrl.isEmpty()) "" else baseUrl.trimEnd('/') + "/" + Uri.encode(game.gameFileName)
    }

    /** Opens a downloaded game (the app's launcher); without it openGamePlay only logs. */
    @JvmStatic
    @Volatile
    var openGameHandler: ((Activity, GameManager, File?) -> Unit)? = null

    /**
     * Called on the main thread when a download has finished (and a zip was auto-extracted):
     * the game, the downloaded file, the archive type and the auto-extract file type.
     */
    @JvmStatic
    @Volatile
    var onDownloadCompleted: ((Context, GameManager, File, String, String) -> Unit)? = null

    private class Job(
        val game: GameManager,
        val type: String,
        val autoExtractFileType: String,
        val notify: Boolean,
    )

    private var lifecycle: Lifecycle? = null
    private var appContext: Context? = null
    private var fetch: Fetch? = null
    private val jobs = ConcurrentHashMap<Int, Job>()
    /** Finished downloads by game id. */
    private val downloaded = ConcurrentHashMap<Int, File>()

    /**
     * Ties GDownload to the activity's lifecycle. Downloads belong to the application and go on
     * after the activity is gone; the lifecycle is released when it is destroyed.
     */
    @JvmStatic
    fun init(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                if (this@GDownload.lifecycle === owner.lifecycle) this@GDownload.lifecycle = null
            }
        })
    }

    /** True when this game's file was downloaded and is still there, or the game is installed. */
    @JvmStatic
    fun alreadyDownloaded(game: GameManager): Boolean {
        val file = downloaded[game.id]
        if (file != null && file.exists()) return true
        return game.status == 2
    }

    /** Downloads the game into the games folder (a BIOS into the bios folder). */
    @JvmStatic
    fun startDownloadPlay(
        activity: Activity,
        game: GameManager,
        userNotifications: Boolean,
        type: String,
        isBios: Boolean,
        autoExtractFileType: String,
    ) {
        val context = activity.applicationContext
        val f = fetchFor(context)
        val url = urlFor(game)
        val dir = if (isBios) File(context.getExternalFilesDir(null) ?: context.filesDir, "bios")
        else File(context.filesDir, "games")
        val target = File(dir, game.gameFileName)
        if (url.isEmpty()) {
            Log.e(TAG, "no download address for ${game.gameFileName} (set GDownload.baseUrl or urlFor)")
            game.status = 3
            return
        }
        dir.mkdirs()
        downloaded.remove(game.id)
        val request = Request(url, target.absolutePath).apply {
            priority = Priority.HIGH
            autoRetryMaxAttempts = 3
            enqueueAction = EnqueueAction.REPLACE_EXISTING
        }
        jobs[request.id] = Job(game, type, autoExtractFileType, userNotifications)
        game.status = 0
        game.progress = 0f
        f.enqueue(request, null) { error ->
            Log.e(TAG, "cannot enqueue $url: $error")
            jobs.remove(request.id)
            game.status = 3
        }
    }

    /** Opens a game that is already downloaded, through [openGameHandler]. */
    @JvmStatic
    fun openGamePlay(activity: Activity, game: GameManager) {
        val handler = openGameHandler
        val file = downloaded[game.id]
            ?: File(File(activity.filesDir, "games"), game.gameFileName).takeIf { it.exists() }
        if (handler == null) {
            Log.w(TAG, "openGamePlay(${game.gameFileName}): no openGameHandler set")
            return
        }
        handler(activity, game, file)
    }

    // ---- download events ----

    @Synchronized
    private fun fetchFor(context: Context): Fetch {
        val app = context.applicationContext ?: context
        val existing = fetch
        if (existing != null && appContext === app) return existing
        val f = Fetch.Impl.getInstance(FetchConfiguration.Builder(app).build())
        f.addListener(Listener(app))
        fetch = f
        appContext = app
        return f
    }

    private class Listener(private val context: Context) : AbstractFetchListener() {
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            val job = jobs[download.id] ?: return
            job.game.status = 5
            if (job.notify) showProgress(context, job.game, download.progress)
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            val job = jobs[download.id] ?: return
            job.game.status = 5
            job.game.progress = if (download.total > 0)
                download.downloaded * 100f / download.total else download.progress.coerceAtLeast(0).toFloat()
            if (job.notify) showProgress(context, job.game, download.progress)
        }

        override fun onCompleted(download: Download) {
            val job = jobs.remove(download.id) ?: return
            val file = File(download.file)
            if (job.type.equals("zip", ignoreCase = true) && job.autoExtractFileType.isNotEmpty()) {
                try {
                    extractZip(file, job.autoExtractFileType)
                } catch (e: Exception) {
                    Log.e(TAG, "auto-extract of ${file.name} failed", e)
                }
            }
            downloaded[job.game.id] = file
            job.game.progress = 100f
            job.game.status = 1
            if (job.notify) cancelNotification(context, job.game)
            onDownloadCompleted?.invoke(context, job.game, file, job.type, job.autoExtractFileType)
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            val job = jobs.remove(download.id) ?: return
            Log.e(TAG, "download of ${download.url} failed: $error", throwable)
            job.game.status = 3
            if (job.notify) cancelNotification(context, job.game)
        }

        override fun onCancelled(download: Download) = forget(download)
        override fun onRemoved(download: Download) = forget(download)
        override fun onDeleted(download: Download) = forget(download)

        private fun forget(download: Download) {
            val job = jobs.remove(download.id) ?: return
            if (job.game.status == 5) job.game.status = 0
            if (job.notify) cancelNotification(context, job.game)
        }
    }

    /** Extracts the zip entries ending in [fileType] next to the archive (names flattened). */
    private fun extractZip(zip: File, fileType: String) {
        val dir = zip.absoluteFile.parentFile ?: return
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                if (!entry.isDirectory && entry.name.endsWith(fileType, ignoreCase = true)) {
                    val out = File(dir, File(entry.name).name)
                    out.outputStream().use { input.copyTo(it) }
                }
                input.closeEntry()
            }
        }
    }

    // ---- notification ----

    private fun canNotify(context: Context) =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun showProgress(context: Context, game: GameManager, percent: Int) {
        if (!canNotify(context)) return
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                val manager = context.getSystemService(NotificationManager::class.java)
                if (manager?.getNotificationChannel(CHANNEL_ID) == null) {
                    manager?.createNotificationChannel(
                        NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
                    )
                }
            }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(game.title)
                .setContentText(if (percent >= 0) "$percent%" else "")
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build()
            NotificationManagerCompat.from(context).notify(game.id, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification refused: ${e.message}")
        }
    }

    private fun cancelNotification(context: Context, game: GameManager) {
        NotificationManagerCompat.from(context).cancel(game.id)
    }
}
