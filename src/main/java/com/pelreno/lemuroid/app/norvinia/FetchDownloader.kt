package com.pelreno.lemuroid.app.norvinia

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.StatFs
import android.os.SystemClock
import android.text.format.Formatter
import android.util.Log
import android.widget.Toast

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.DownloadKeeper
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.GameInstaller
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.models.GameManager

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// wrapper around tonyodev fetch.
// callers pass callbacks instead of handling promises or raw fetch objects.
class FetchDownloader {

    companion object {
        private const val TAG = "FetchDownloader"
        private const val SAVE_LIST_INTERVAL_MS = 15_000L
        // minimum time between progress notification updates per download.
        private const val NOTIFY_INTERVAL_MS = 2_000L
        // smallest growth in downloaded bytes worth re-arming retries after.
        private const val REARM_MIN_PROGRESS_BYTES = 1_048_576L
        // minimum time between non-forced queue wake-ups.
        private const val WAKE_UP_INTERVAL_MS = 2_000L
        // downloaded bytes at the last retry re-arm, per download.
        private val rearmedAtBytes = ConcurrentHashMap<Int, Long>()
        // downloads that failed with http 416; the next retry starts a fresh
        // download instead of resuming the partial file.
        private val restartFromZero = ConcurrentHashMap.newKeySet<Int>()
        // last progress-triggered notification update time per download, in elapsedRealtime millis.
        private val lastNotifyAt = ConcurrentHashMap<Int, Long>()
        // last progress-triggered list save per download, in elapsedRealtime millis.
        // the full list write runs at most once every SAVE_LIST_INTERVAL_MS per download.
        private val lastListSaveAt = ConcurrentHashMap<Int, Long>()
        // free space required beyond the remaining bytes of a download.
        private const val FREE_SPACE_MARGIN_BYTES = 50L * 1024 * 1024
        // last time the queue was resumed, in elapsedRealtime millis.
        @Volatile
        private var lastWakeUpAt = 0L

        var path = ""
        private var fetch: Fetch? = null
        private var fetchHasInitialized = false

        // reads the concurrent limit from the user (premium uses more parallel workers).
        // must run before any downloads start.
        fun initFetch(context: Context) {
            // trailing slash is required: download() builds the file path as path + filename.
            path = context.filesDir.absolutePath + "/games/"
            Utils.createFolder(path)

            val user = AppSettings.getUser(context)
            // premium users get 7 parallel downloads, others 3.
            val limit = if (user != null && user.isPremiumActive) 7 else 3
            val configuration = FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(limit)
                // resume downloads when the network comes back.
                .enableRetryOnNetworkGain(true)
                // progress callbacks once per second.
                .setProgressReportingInterval(1000)
                .build()

            fetch = Fetch.Impl.getInstance(configuration)
            // download() and addListener() check this flag before using fetch!!.
            fetchHasInitialized = true

            addListener(context.applicationContext)
            watchNetwork(context)

            // start the download keeper for downloads still active from a previous run.
            fetch?.hasActiveDownloads(false) { active ->
                if (active) DownloadKeeper.start(context)
            }
        }

        // kick off one download.
        // onDone(ok, downloadId) fires after enqueue either way.
        fun download(
            url: String,
            filename: String,
            onDone: (ok: Boolean, downloadId: Int) -> Unit
        ) {
            if (fetchHasInitialized) {
                val request = Request(url, path + filename)
                request.priority = Priority.HIGH
                request.networkType = NetworkType.ALL
                // fetch retries a failed download up to 5 times before onError; onDownloadFailed
                // may reset this budget.
                request.autoRetryMaxAttempts = 5
                // fresh enqueue = always from scratch; REPLACE also clears the old file.
                request.enqueueAction = EnqueueAction.REPLACE_EXISTING
                // id 0 on a null request is the same "no download" id that retry() treats as a
                // first try.
                fetch!!.enqueue(request, { req ->
                    onDone(true, req?.id ?: 0)
                }, { err ->
                    // report the failure to the caller instead of throwing
                    Log.e(TAG, "enqueue failed for $url: $err")
                    onDone(false, 0)
                })
            } else {
                onDone(false, 0)
            }
        }


        fun retry(url: String, filename: String, downloadId: Int, onDone: (ok: Boolean, downloadId: Int) -> Unit) {
            val f = fetch
            // remove() consumes the 416 marker, so only the next retry restarts from zero.
            val restart = restartFromZero.remove(downloadId)
            // with fetch null, download() reports (false, 0); id 0 means no prior download to
            // reuse.
            if (f == null || downloadId == 0 || restart) {
                // first try, or start over after a 416 (same destination file is reused).
                download(url, filename, onDone)
                return
            }
            // reuse the prior download only if it still points at the same url and file.
            f.getDownload(downloadId) { prior ->
                val samePrior =
                    prior != null &&
                    (prior.url == url) &&
                    (prior.file == path + filename)
                // resuming needs both partial bytes and the partial file still on disk; otherwise
                // a fresh enqueue replaces everything.
                val priorStalled =
                    samePrior &&
                    (prior!!.status == Status.FAILED || prior.status == Status.CANCELLED) &&
                    prior.downloaded > 0 &&
                    File(prior.file).exists()
                // samePrior already implies prior is non-null here.
                if (samePrior && (prior!!.status == Status.QUEUED || prior.status == Status.DOWNLOADING)) {
                    // already queued or running: just make sure the queue is awake.
                    wakeUp(force = true)
                    onDone(true, downloadId)
                } else if (priorStalled) {
                        // reset the retry budget and resume from the partial file.
                        rearmedAtBytes.remove(downloadId)
                        f.resetAutoRetryAttempts(downloadId, true, { download ->
                            onDone(download != null, downloadId)
                        }, { err ->
                            Log.e(TAG, "retry failed for $url: $err")
                            // if the reset fails, fall back to a fresh enqueue, which discards the
                            // partial file through REPLACE_EXISTING.
                            download(url, filename, onDone)
                        })
                } else {
                    download(url, filename, onDone)
                }
            }
        }


        // async lookup of one download; null when fetch isn't ready.
        fun getDownload(id: Int, onResult: (Download?) -> Unit) {
            val f = fetch
            if (f == null) onResult(null) else f.getDownload(id) { download ->
                onResult(download)
            }
        }


        // async lookup of all downloads; empty when fetch isn't ready.
        fun getDownloads(onResult: (List<Download>) -> Unit) {
            val f = fetch
            if (f == null) onResult(emptyList()) else f.getDownloads { download ->
                onResult(download)
            }
        }

        // downloads that are queued or running.
        fun getActiveDownloads(onResult: (List<Download>) -> Unit) {
            val f = fetch
            if (f == null) {
                onResult(emptyList())
                return
            }

            val active = listOf(Status.QUEUED, Status.DOWNLOADING)
            f.getDownloadsWithStatus(active) { list ->
                onResult(list)
            }
        }


        // cancels the download in fetch.
        fun cancelDownload(id: Int) {
            // list cleanup follows from onCancelled through forget().
            fetch?.cancel(id)
        }

        // called when the app returns to the foreground: wakes the queue and
        // restarts the download keeper if downloads are still active.
        fun onAppForeground(context: Context) {
            if (fetch == null) return
            wakeUp(force = true)
            fetch?.hasActiveDownloads(false) { active ->
                if (active) DownloadKeeper.start(context)
            }
        }

        // resume the download queue so stalled downloads pick up where they left.
        // rate-limited to once per WAKE_UP_INTERVAL_MS; force=true bypasses the limit.
        fun wakeUp(force: Boolean = false) {
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime keeps the limit correct across wall-clock changes.
            if (!force && now - lastWakeUpAt < WAKE_UP_INTERVAL_MS) return
            lastWakeUpAt = now
            fetch?.resume(emptyList())
        }

        // register a default-network callback that wakes the queue on connectivity changes.
        private fun watchNetwork(context: Context) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            try {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    // per-callback state; reset on loss so the next validation wakes the queue
                    // again.
                    private var validated = false

                    override fun onAvailable(network: Network) {
                        wakeUp()
                    }

                    override fun onLost(network: Network) {
                        validated = false
                    }

                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // wake up once the network becomes validated.
                        val nowValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        // only the transition to validated wakes the queue, not every capability
                        // change.
                        if (nowValidated && !validated) wakeUp()
                        validated = nowValidated
                    }

                    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                        // leaving a blocked state (e.g. data saver or background restrictions)
                        // wakes the queue.
                        if (!blocked) wakeUp()
                    }
                })
            } catch (e: Exception) {
                Log.w(TAG, "network callback failed: ${e.message}")
            }
        }


        // starts the install if the game's download has already completed.
        fun checkDownload(context: Context, game: GameManager) {
            getDownload(game.downloadId) { download ->
                if (download != null && download.status == Status.COMPLETED) {
                    // a completed download is installed directly without downloading again.
                    GameInstaller(context, game)
                }
            }
        }

        // gameList iteration runs holding the shared list lock.
        private fun findGame(downloadId: Int) =
            synchronized(GameInstallManager.listLock) {
                // gameList is shared with other threads; fetch callbacks may run off the main
                // thread.
                GameInstallManager.gameList.firstOrNull { it.downloadId == downloadId }
            }

        // drop per-download bookkeeping once a download reaches a terminal state.
        private fun forget(downloadId: Int) {
            // restartFromZero is deliberately kept so a pending 416 restart survives cancel or
            // removal.
            rearmedAtBytes.remove(downloadId)
            lastListSaveAt.remove(downloadId)
            lastNotifyAt.remove(downloadId)
        }

        // free space left in the games folder. on error: assume space is fine.
        private fun freeBytes(): Long =
            try {
                StatFs(path).availableBytes
            } catch (e: Exception) {
                // Long.MAX_VALUE makes every space check pass and makes the shortfall in
                // showNoSpace negative, which is clamped to 0.
                Long.MAX_VALUE
            }

        private fun checkFreeSpace(context: Context, download: Download) {
            // unknown total size (0 or less) skips the check, since nothing remaining can be
            // computed.
            if (download.total <= 0) return
            val remaining = download.total - download.downloaded
            // e.g. total 2048 MiB, downloaded 512 MiB: 1536 MiB remain, so at least 1586 MiB must
            // be free.
            if (freeBytes() >= remaining + FREE_SPACE_MARGIN_BYTES) return
            fetch?.cancel(download.id)
            // downloads not tied to a game are cancelled without ui changes.
            val game = findGame(download.id) ?: return
            markFailed(context, game)
            showNoSpace(context, game, download)
        }

        private fun showNoSpace(context: Context, game: GameManager, download: Download) {
            // shortfall = remaining + margin - free; e.g. 1536 + 50 - 1000 MiB free shows 586 MiB.
            val short = (download.total - download.downloaded + FREE_SPACE_MARGIN_BYTES - freeBytes())
                .coerceAtLeast(0L)
            Toast.makeText(
                context,
                context.getString(R.string.download_no_space, game.title, Formatter.formatShortFileSize(context, short)),
                Toast.LENGTH_LONG,
            ).show()
        }

        private fun isOutOfSpace(download: Download, error: Error, throwable: Throwable?): Boolean {
            // storage errors reported by fetch itself.
            if (error == Error.NO_STORAGE_SPACE || error == Error.FILE_ALLOCATION_FAILED) return true
            // ENOSPC is the errno text for a full device, caught when fetch reports a different
            // error.
            if (throwable != null && (throwable.message?.contains("ENOSPC") == true)) return true
            // last resort: less free space than the bytes still to download.
            return download.total > 0 && freeBytes() < download.total - download.downloaded
        }

        // unrecoverable failure: reset status, drop the progress notification, rewrite the list.
        private fun markFailed(context: Context, game: GameManager) {
            // 3 is the status used for a failed download.
            game.status = 3
            game.etaText = ""
            game.notificationController?.dismissNotification()
            game.notificationController = null
            Utils.dismissGameNotification(context, game.id)
            GameInstallManager.updateList(context)
        }

        private fun onDownloadFailed(context: Context, download: Download, error: Error, throwable: Throwable?) {
            // -1 stands for "no http response" in the checks below.
            val http = error.httpResponse?.code ?: -1
            val outOfSpace = isOutOfSpace(download, error, throwable)
            // anything but a 4xx response (except 408 and 429) is retryable; retries are
            // re-armed only after at least REARM_MIN_PROGRESS_BYTES of new progress.
            val isHttpServerIssue =
                http !in 400..499 || http >= 500 || http == 408 || http == 429
            val shouldRetry = !outOfSpace && isHttpServerIssue
                    && error != Error.WRITE_PERMISSION_DENIED
                    && error != Error.FILE_NOT_CREATED
            val lastRearmAt = rearmedAtBytes[download.id] ?: -1L
            // a failure re-arms fetch's retry budget only when retrying is allowed and at least
            // REARM_MIN_PROGRESS_BYTES arrived since the last re-arm; the first failure compares
            // against -1, so it needs 1,048,575 bytes. re-armed at 10 MiB and failed again at 10.5
            // MiB falls through and is marked failed.
            if (shouldRetry && download.downloaded - lastRearmAt >= REARM_MIN_PROGRESS_BYTES) {
                Log.w(TAG, "download ${download.id} failed ($error), rearming retries at ${download.downloaded}")
                rearmedAtBytes[download.id] = download.downloaded
                fetch?.resetAutoRetryAttempts(download.id, true)
                return
            }
            Log.e(TAG, "download ${download.id} failed: $error http=$http", throwable)
            // cleared so that a later manual retry can re-arm again from any byte count.
            rearmedAtBytes.remove(download.id)

            // 416: the partial file can't be resumed, so the next retry starts over.
            if (http == 416) {
                // a 416 means the server rejects the resume range for the partial file; this
                // marker survives forget() until retry() consumes it.
                restartFromZero.add(download.id)
            }
            val game = findGame(download.id)
            if (game != null) {
                markFailed(context, game)
                if (outOfSpace) showNoSpace(context, game, download)
            }
            // lets the keeper re-check whether any downloads remain active.
            DownloadKeeper.refresh()
        }

        // show the "waiting" state on a download that was in progress.
        private fun showWaiting(context: Context, download: Download) {
            val game = findGame(download.id) ?: return
            // status 5 is the in-progress state set in onProgress; other states are left alone.
            if (game.status != 5) return // only downloads in progress
            game.status = 0
            game.etaText = ""
            game.notificationController?.let { nc ->
                nc.setSubText(context.getString(R.string.waiting))
                nc.build()
            }
            // counts as a list save, so the throttle window restarts from this write.
            lastListSaveAt[download.id] = SystemClock.elapsedRealtime()
            GameInstallManager.updateList(context)
        }

        // the application the listener was added for: one listener per process, so a later start
        // of the main screen adds no second one.
        private var listenerContext: Context? = null

        // register a fetch listener to relay download status to the game list and notifications.
        fun addListener(context: Context) {
            if (!fetchHasInitialized || listenerContext === context) return
            listenerContext = context

            fetch!!.addListener(object : FetchListener {
                override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                    // surface waiting on a connection instead of leaving a misleading progress.
                    if (waitingOnNetwork) showWaiting(context, download)
                }

                override fun onAdded(download: Download) {
                }

                override fun onCompleted(download: Download) {
                    forget(download.id)
                    findGame(download.id)?.let { game ->
                        game.status = 1
                        GameInstallManager.updateList(context)
                        // the install starts only after status and list are saved as completed.
                        GameInstaller(context, game)
                    }
                    DownloadKeeper.refresh()
                }

                override fun onDownloadBlockUpdated(
                    download: Download,
                    downloadBlock: DownloadBlock,
                    totalBlocks: Int
                ) {
                }

                override fun onError(
                    download: Download,
                    error: Error,
                    throwable: Throwable?
                ) {
                    onDownloadFailed(context, download, error, throwable)
                }

                override fun onPaused(download: Download) {
                }

                override fun onProgress(
                    download: Download,
                    etaInMilliSeconds: Long,
                    downloadedBytesPerSecond: Long
                ) {
                    // heartbeat for the download keeper
                    DownloadKeeper.onProgressTick()

                    // use downloaded/total for a finer percentage when the size is known.
                    val pctInt = download.progress
                    // e.g. 1,500 of 4,000 bytes gives 37.5, shown as "37.5%"; with unknown total
                    // it falls back to fetch's integer progress.
                    val pctF = if (download.total > 0)
                        (download.downloaded.toFloat() / download.total.toFloat() * 100f)
                    else pctInt.toFloat()

                    // Locale.US keeps the decimal point a dot regardless of the device locale.
                    val progressStr = String.format(Locale.US, "%.1f%%", pctF)

                    // e.g. 125,000 ms gives "2m5s", 45,000 ms gives "45s"; 0 or negative (unknown)
                    // gives an empty string.
                    val processedEta = if (etaInMilliSeconds > 0) {
                        val totalSecs = etaInMilliSeconds / 1000
                        val minutes = totalSecs / 60
                        val seconds = totalSecs % 60
                        val minsPart = if (minutes > 0) "${minutes}m" else ""
                        "$minsPart${seconds}s"
                    } else ""

                    Log.d("precise_progress", "$pctF% - ETA: $processedEta")

                    val game = findGame(download.id) ?: return
                    val now = SystemClock.elapsedRealtime()
                    // cheap in-memory state always advances; the expensive ui refresh
                    // (full list save + notification) is throttled per download.
                    val firstProgress = game.status != 5
                    game.status = 5
                    game.progress = pctF
                    game.etaText = processedEta

                    if (game.notificationController == null) {
                        game.notificationController = Utils.createDownloadNotification(context, game.title, game.id, pctInt)
                    }
                    // a missing entry defaults to 0, so the first tick after forget() always
                    // updates.
                    if (firstProgress || now - (lastNotifyAt[download.id] ?: 0L) >= NOTIFY_INTERVAL_MS) {
                        lastNotifyAt[download.id] = now
                        game.notificationController?.let { nc ->
                            nc.setText(progressStr)
                            nc.setSubText(game.etaText)
                            nc.setProgress(100, pctInt)
                            if (game.iconPath.isNotEmpty() && File(game.iconPath).exists()) {
                                nc.setImageIcon(game.iconPath)
                            }
                            nc.build()
                        }
                    }
                    // between saves only the in-memory game fields change; the full list is
                    // written at most every SAVE_LIST_INTERVAL_MS.
                    if (!firstProgress && now - (lastListSaveAt[download.id] ?: 0L) < SAVE_LIST_INTERVAL_MS) {
                        return
                    }
                    lastListSaveAt[download.id] = now
                    GameInstallManager.updateList(context)
                }

                override fun onResumed(download: Download) {
                }

                override fun onWaitingNetwork(download: Download) {
                    showWaiting(context, download)
                }

                override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
                    // ignore downloads that don't belong to a game in the list.
                    if (findGame(download.id) == null) return
                    DownloadKeeper.start(context)
                    // checked at start so a download that can't fit is cancelled before filling
                    // the disk.
                    checkFreeSpace(context, download)
                }

                override fun onCancelled(download: Download) {
                    forget(download.id)
                    DownloadKeeper.refresh()
                }

                override fun onRemoved(download: Download) {
                    forget(download.id)
                    DownloadKeeper.refresh()
                }

                override fun onDeleted(download: Download) {
                    forget(download.id)
                    DownloadKeeper.refresh()
                }
            })
        }
    }
}
