// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// The download queue behind Fetch: real HTTP(S) downloads with HttpURLConnection, one background
// thread per running download, resume by Range request, automatic retries, and listener calls
// on the main thread. The queue lives in memory only (no database): it lasts as long as the
// process, not across restarts.
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Keeps one engine per namespace and replaces it, shutting the old one down, when a different
 * application context asks for it. Each enqueue adds an Entry under lock. schedule then starts a
 * Worker thread for the ready entries in priority order, then insertion order, up to
 * concurrentLimit. A Worker streams the body into a RandomAccessFile and changes its entry only
 * while current() holds, so a halted or replaced worker changes nothing. On failure, fail either
 * leaves the entry QUEUED waiting for a network, or queues it again with a retry time and a timer,
 * or marks it FAILED. Every worker ends by calling schedule, and listeners get Download snapshots
 * posted to the main thread.
 */
internal class FetchEngine private constructor(
    val appContext: Context,
    val namespace: String,
) {
    companion object {
        private const val TAG = "Fetch"
        private const val BUFFER_SIZE = 64 * 1024
        private const val CONNECT_TIMEOUT_MS = 20_000
        private const val READ_TIMEOUT_MS = 30_000

        /** Wait before an automatic retry of a failed download. */
        @Volatile
        internal var autoRetryDelayMillis = 300L

        private val engines = HashMap<String, FetchEngine>()

        /** Real-time timer for automatic retries (independent of the main looper). */
        private val timer: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "fetch-timer").apply { isDaemon = true }
            }

        /**
         * The queue of the configuration's namespace. A new application context (a new process
         * start, or a new test) gets a fresh queue; the old one is stopped.
         */
        fun obtain(config: FetchConfiguration): FetchEngine {
            val engine = synchronized(engines) {
                val old = engines[config.namespace]
                if (old != null && old.appContext === config.appContext) {
                    old
                } else {
                    old?.shutdown()
                    FetchEngine(config.appContext, config.namespace)
                        .also { engines[config.namespace] = it }
                }
            }
            engine.configure(config)
            return engine
        }
    }

    private class Entry(
        val id: Int,
        val url: String,
        val file: String,
        val priority: Priority,
        val maxRetries: Int,
        val order: Long,
    ) {
        var status = Status.QUEUED
        var downloaded = 0L
        var total = -1L
        var error: Error = Error.NONE
        var attempts = 0
        var waitingNetwork = false
        /** System.nanoTime before which an automatic retry does not start. */
        var retryAtNanos = 0L
        var worker: Worker? = null
    }

    private class HttpFailure(val code: Int, val responseMessage: String?) :
        IOException("HTTP $code ${responseMessage ?: ""}".trim())

    private class FileFailure(val error: Error, cause: Throwable?) :
        IOException(error.name, cause)

    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())
    private val entries = LinkedHashMap<Int, Entry>()
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private var nextOrder = 0L
    private var concurrentLimit = 1
    @Volatile
    private var progressIntervalMillis = 2_000L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var closed = false

    // ---- configuration and listeners ----

    private fun configure(config: FetchConfiguration) {
        synchronized(lock) {
            config.concurrentLimit?.let { concurrentLimit = it }
            config.progressReportingIntervalMillis?.let { progressIntervalMillis = it }
            if (config.retryOnNetworkGain == true) watchNetwork()
            schedule()
        }
    }

    fun addListener(listener: FetchListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    private fun watchNetwork() {
        if (networkCallback != null) return
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = wake()
        }
        try {
            manager.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "cannot watch the network: ${e.message}")
        }
    }

    private fun networkAvailable(): Boolean = try {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        manager == null || manager.activeNetwork != null
    } catch (e: Exception) {
        true
    }

    private fun shutdown() {
        val workers = synchronized(lock) {
            closed = true
            val running = entries.values.mapNotNull { it.worker }
            entries.values.forEach { it.worker = null }
            running
        }
        workers.forEach { it.halt() }
        listeners.clear()
        networkCallback?.let { cb ->
            try {
                (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.unregisterNetworkCallback(cb)
            } catch (_: Exception) {
            }
        }
        networkCallback = null
    }

    // ---- delivery on the main thread ----

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    private fun emit(event: (FetchListener) -> Unit) {
        main.post { for (l in listeners) event(l) }
    }

    /** Must be called holding [lock]. */
    private fun snapshot(e: Entry, status: Status = e.status) = Download(
        id = e.id, url = e.url, file = e.file, status = status,
        downloaded = e.downloaded, total = e.total, error = e.error,
        autoRetryAttempts = e.attempts, autoRetryMaxAttempts = e.maxRetries,
    )

    private fun block(d: Download) = DownloadBlock(
        downloadId = d.id, blockPosition = 0, startByte = 0L,
        endByte = if (d.total > 0) d.total - 1 else -1L, downloadedBytes = d.downloaded,
    )

    // ---- requests ----

    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?) {
        val validUrl = try {
            URL(request.url).protocol.let { it == "http" || it == "https" }
        } catch (e: MalformedURLException) {
            false
        }
        if (!validUrl || request.file.isBlank()) {
            val err = if (!validUrl) Error.INVALID_URL else Error.FILE_NOT_CREATED
            if (func2 != null) post { func2.call(err) }
            return
        }
        synchronized(lock) {
            if (closed) {
                if (func2 != null) post { func2.call(Error.UNKNOWN) }
                return
            }
            val existing = entries[request.id] ?: entries.values.firstOrNull { it.file == request.file }
            if (existing != null &&
                request.enqueueAction == EnqueueAction.UPDATE_ACCORDINGLY &&
                existing.id == request.id
            ) {
                // the caller hears back first, so it knows the id before any event for it.
                if (func != null) post { func.call(request) }
                when (existing.status) {
                    Status.FAILED, Status.CANCELLED -> requeue(existing)
                    Status.COMPLETED -> if (!File(existing.file).exists()) {
                        existing.downloaded = 0L
                        existing.total = -1L
                        requeue(existing)
                    }
                    else -> {}
                }
                schedule()
                return
            }
            if (existing != null) {
                existing.worker?.halt()
                existing.worker = null
                entries.remove(existing.id)
                File(existing.file).delete()
            }
            if (request.enqueueAction == EnqueueAction.REPLACE_EXISTING) File(request.file).delete()
            val e = Entry(
                request.id, request.url, request.file, request.priority,
                request.autoRetryMaxAttempts.coerceAtLeast(0), nextOrder++,
            )
            entries[e.id] = e
            if (func != null) post { func.call(request) }
            val s = snapshot(e)
            emit { it.onAdded(s) }
            emit { it.onQueued(s, false) }
            schedule()
        }
    }

    /** Holding [lock]: back to the queue, resuming from the partial file. */
    private fun requeue(e: Entry) {
        e.status = Status.QUEUED
        e.error = Error.NONE
        e.attempts = 0
        e.waitingNetwork = false
        e.retryAtNanos = 0L
        val s = snapshot(e)
        emit { it.onQueued(s, false) }
    }

    fun getDownload(id: Int, func2: Func2<Download>) {
        val s = synchronized(lock) { entries[id]?.let { snapshot(it) } }
        post { func2.call(s) }
    }

    fun getDownloads(statuses: List<Status>?, func: Func<List<Download>>) {
        val list = synchronized(lock) {
            entries.values
                .filter { statuses == null || it.status in statuses }
                .sortedBy { it.order }
                .map { snapshot(it) }
        }
        post { func.call(list) }
    }

    /**
     * No entry here ever has status ADDED, because entries start QUEUED, so includeAdded changes
     * nothing. Fetch itself keeps requests that are not started on enqueue as ADDED.
     */
    fun hasActiveDownloads(includeAdded: Boolean, func: Func<Boolean>) {
        val active = synchronized(lock) {
            entries.values.any {
                it.status == Status.QUEUED || it.status == Status.DOWNLOADING ||
                    (includeAdded && it.status == Status.ADDED)
            }
        }
        post { func.call(active) }
    }

    fun resetAutoRetryAttempts(
        id: Int,
        retryDownload: Boolean,
        func: Func2<Download>?,
        func2: Func<Error>?,
    ) {
        synchronized(lock) {
            val e = entries[id]
            if (e == null) {
                if (func2 != null) post { func2.call(Error.REQUEST_DOES_NOT_EXIST) }
                return
            }
            e.attempts = 0
            if (retryDownload && (e.status == Status.FAILED || e.status == Status.CANCELLED)) {
                requeue(e)
                schedule()
            }
            val s = snapshot(e)
            if (func != null) post { func.call(s) }
        }
    }

    fun cancel(id: Int) = synchronized(lock) {
        val e = entries[id] ?: return@synchronized
        if (e.status != Status.QUEUED && e.status != Status.DOWNLOADING) {
            return@synchronized
        }
        stopWorker(e)
        e.status = Status.CANCELLED
        val s = snapshot(e)
        emit { it.onCancelled(s) }
        schedule()
    }

    fun remove(id: Int, deleteFile: Boolean) = synchronized(lock) {
        val e = entries.remove(id) ?: return@synchronized
        stopWorker(e)
        if (deleteFile) File(e.file).delete()
        val s = snapshot(e, if (deleteFile) Status.DELETED else Status.REMOVED)
        if (deleteFile) emit { it.onDeleted(s) } else emit { it.onRemoved(s) }
        schedule()
    }

    /** Downloads waiting for a network or for an automatic retry are tried now. */
    fun wake() = synchronized(lock) {
        for (e in entries.values) {
            if (e.status == Status.QUEUED) {
                e.waitingNetwork = false
                e.retryAtNanos = 0L
            }
        }
        schedule()
    }

    private fun stopWorker(e: Entry) {
        val w = e.worker ?: return
        e.worker = null
        w.halt()
    }

    /** Holding [lock]: starts queued downloads while fewer than the limit are running. */
    private fun schedule() {
        if (closed) return
        val now = System.nanoTime()
        var running = entries.values.count { it.status == Status.DOWNLOADING }
        val ready = entries.values
            .filter { it.status == Status.QUEUED && !it.waitingNetwork && it.retryAtNanos <= now }
            .sortedWith(compareByDescending<Entry> { it.priority.value }.thenBy { it.order })
        for (e in ready) {
            if (running >= concurrentLimit) break
            e.status = Status.DOWNLOADING
            val w = Worker(e)
            e.worker = w
            w.start()
            running++
        }
    }

    // ---- the download itself ----

    private inner class Worker(private val e: Entry) : Thread("fetch-download-${e.id}") {
        @Volatile
        private var stopped = false
        @Volatile
        private var connection: HttpURLConnection? = null

        init {
            isDaemon = true
        }

        fun halt() {
            stopped = true
            try {
                connection?.disconnect()
            } catch (_: Throwable) {
            }
        }

        /** Holding [lock]: this worker still owns its download. */
        private fun current() = !stopped && e.worker === this

        override fun run() {
            var raf: RandomAccessFile? = null
            try {
                val file = File(e.file)
                val resumeFrom = synchronized(lock) {
                    if (e.downloaded > 0 && file.exists()) minOf(e.downloaded, file.length()) else 0L
                }
                val parent = file.absoluteFile.parentFile
                if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                    throw FileFailure(Error.FILE_NOT_CREATED, null)
                }
                val conn = URL(e.url).openConnection() as HttpURLConnection
                connection = conn
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("Accept-Encoding", "identity")
                if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=$resumeFrom-")
                if (stopped) return
                val code = conn.responseCode
                if (code !in 200..299) throw HttpFailure(code, conn.responseMessage)

                // "bytes start-end/total" when the server honoured the range.
                val range = conn.getHeaderField("Content-Range")
                    ?.let { Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""").find(it) }
                val offset = if (code == 206) range?.groupValues?.get(1)?.toLongOrNull() ?: resumeFrom else 0L
                val length = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
                val total = range?.groupValues?.get(3)?.toLongOrNull()?.takeIf { code == 206 }
                    ?: if (length >= 0) offset + length else -1L

                raf = try {
                    RandomAccessFile(file, "rw")
                } catch (ex: FileNotFoundException) {
                    val denied = (parent != null && parent.exists() && !parent.canWrite()) ||
                        (file.exists() && !file.canWrite())
                    throw FileFailure(if (denied) Error.WRITE_PERMISSION_DENIED else Error.FILE_NOT_CREATED, ex)
                }
                raf.setLength(offset)
                raf.seek(offset)

                val started = synchronized(lock) {
                    if (!current()) return
                    e.downloaded = offset
                    e.total = total
                    e.error = Error.NONE
                    snapshot(e)
                }
                emit { it.onStarted(started, listOf(block(started)), 1) }

                val input = conn.inputStream
                val buffer = ByteArray(BUFFER_SIZE)
                var lastReportAt = System.nanoTime()
                var lastReportBytes = offset
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    if (stopped) return
                    raf.write(buffer, 0, n)
                    val now = System.nanoTime()
                    val due = now - lastReportAt >= progressIntervalMillis * 1_000_000L
                    val snap = synchronized(lock) {
                        if (!current()) return
                        e.downloaded += n
                        if (due) snapshot(e) else null
                    }
                    if (snap != null) {
                        val elapsed = (now - lastReportAt).coerceAtLeast(1L)
                        val perSecond = (snap.downloaded - lastReportBytes) * 1_000_000_000L / elapsed
                        val eta = if (snap.total > 0 && perSecond > 0)
                            (snap.total - snap.downloaded) * 1000L / perSecond else -1L
                        lastReportAt = now
                        lastReportBytes = snap.downloaded
                        emit {
                            it.onProgress(snap, eta, perSecond)
                            it.onDownloadBlockUpdated(snap, block(snap), 1)
                        }
                    }
                }
                raf.close()
                raf = null

                val done = synchronized(lock) {
                    if (!current()) return
                    if (e.total >= 0 && e.downloaded < e.total) {
                        throw IOException("connection closed after ${e.downloaded} of ${e.total} bytes")
                    }
                    if (e.total < 0) e.total = e.downloaded
                    e.status = Status.COMPLETED
                    e.error = Error.NONE
                    e.worker = null
                    snapshot(e)
                }
                emit {
                    it.onProgress(done, 0L, 0L)
                    it.onCompleted(done)
                }
            } catch (t: Throwable) {
                fail(t)
            } finally {
                try {
                    raf?.close()
                } catch (_: IOException) {
                }
                try {
                    connection?.disconnect()
                } catch (_: Throwable) {
                }
                synchronized(lock) {
                    if (e.worker === this) e.worker = null
                    schedule()
                }
            }
        }

        private fun fail(t: Throwable) {
            if (stopped) return
            val online = networkAvailable()
            val error = classify(t, online)
            val networkProblem = t is IOException && t !is HttpFailure && t !is FileFailure &&
                error != Error.NO_STORAGE_SPACE
            var waiting = false
            var retrying = false
            val snap = synchronized(lock) {
                if (!current()) return
                e.worker = null
                e.error = error
                waiting = networkProblem && !online
                retrying = !waiting && retryable(error, networkProblem) && e.attempts < e.maxRetries
                when {
                    waiting -> {
                        e.status = Status.QUEUED
                        e.waitingNetwork = true
                    }
                    retrying -> {
                        e.attempts++
                        e.status = Status.QUEUED
                        val delay = autoRetryDelayMillis
                        e.retryAtNanos = System.nanoTime() + delay * 1_000_000L
                        timer.schedule(Runnable { synchronized(lock) { schedule() } }, delay, TimeUnit.MILLISECONDS)
                    }
                    else -> e.status = Status.FAILED
                }
                snapshot(e)
            }
            when {
                waiting -> emit { it.onWaitingNetwork(snap) }
                retrying -> {
                    Log.w(TAG, "download ${snap.id} failed ($error), retry ${snap.autoRetryAttempts}/${snap.autoRetryMaxAttempts}")
                    emit { it.onQueued(snap, false) }
                }
                else -> emit { it.onError(snap, error, t) }
            }
        }
    }

    private fun classify(t: Throwable, online: Boolean): Error = when {
        t is HttpFailure -> {
            val response = HttpResponse(t.code, t.responseMessage)
            (if (t.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL)
                .with(httpResponse = response, throwable = t)
        }
        t is FileFailure -> t.error.with(throwable = t.cause ?: t)
        isNoSpace(t) -> Error.NO_STORAGE_SPACE.with(throwable = t)
        !online -> Error.NO_NETWORK_CONNECTION.with(throwable = t)
        t is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT.with(throwable = t)
        t is UnknownHostException -> Error.UNKNOWN_HOST.with(throwable = t)
        t is IOException -> Error.UNKNOWN_IO_ERROR.with(throwable = t)
        else -> Error.UNKNOWN.with(throwable = t)
    }

    private fun isNoSpace(t: Throwable): Boolean {
        var c: Throwable? = t
        while (c != null) {
            val m = c.message ?: ""
            if (m.contains("ENOSPC") || m.contains("No space left", ignoreCase = true)) return true
            c = c.cause
        }
        return false
    }

    /** Server trouble (5xx, 408, 429) and connection trouble are worth another try. */
    private fun retryable(error: Error, networkProblem: Boolean): Boolean {
        val code = error.httpResponse?.code
        if (code != null) return code >= 500 || code == 408 || code == 429
        return networkProblem
    }
}
