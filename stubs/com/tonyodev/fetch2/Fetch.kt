// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt, and GDownload's stand-in); only the members
// they use. Downloads are real: HTTP(S) through
// HttpURLConnection on background threads into the request's file, resumed with Range requests.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2

/**
 * Handle on a download queue. All callbacks (Func, Func2) and listener methods run on the main
 * thread. Handles obtained with the same namespace and application share one queue, so a
 * listener added through one handle sees downloads enqueued through another.
 */
class Fetch private constructor(private val engine: FetchEngine) {

    /** Adds [request] to the queue; [func] gets the request once queued, [func2] the error. */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch =
        apply { engine.enqueue(request, func, func2) }

    /** The download with this id, or null when there is none. */
    fun getDownload(id: Int, func2: Func2<Download>): Fetch = apply { engine.getDownload(id, func2) }

    fun getDownloads(func: Func<List<Download>>): Fetch = apply { engine.getDownloads(null, func) }

    fun getDownloadsWithStatus(statuses: List<Status>, func: Func<List<Download>>): Fetch =
        apply { engine.getDownloads(statuses, func) }

    /** Whether a download is queued or running (or only added, when [includeAddedDownloads]). */
    fun hasActiveDownloads(includeAddedDownloads: Boolean, func: Func<Boolean>): Fetch =
        apply { engine.hasActiveDownloads(includeAddedDownloads, func) }

    /**
     * Gives the download its full auto-retry budget again; with [retryDownload] a failed or
     * cancelled download is queued again and resumes from its partial file.
     */
    fun resetAutoRetryAttempts(
        downloadId: Int,
        retryDownload: Boolean = true,
        func: Func2<Download>? = null,
        func2: Func<Error>? = null,
    ): Fetch = apply { engine.resetAutoRetryAttempts(downloadId, retryDownload, func, func2) }

    /**
     * Resumes the paused downloads among [ids] (nothing here pauses one). Every call wakes the queue:
     * downloads waiting for a network or for their next automatic retry are tried at once.
     */
    fun resume(@Suppress("UNUSED_PARAMETER") ids: List<Int>): Fetch = apply { engine.wake() }

    /** Stops the download and keeps it (status CANCELLED) with its partial file. */
    fun cancel(id: Int): Fetch = apply { engine.cancel(id) }

    /** Stops the download and forgets it; the file stays on disk. */
    fun remove(id: Int): Fetch = apply { engine.remove(id, deleteFile = false) }

    /** Stops the download, forgets it and deletes its file. */
    fun delete(id: Int): Fetch = apply { engine.remove(id, deleteFile = true) }

    fun addListener(listener: FetchListener): Fetch = apply { engine.addListener(listener) }

    companion object Impl {
        /** A handle on the queue of the configuration's namespace, applying its settings. */
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch =
            Fetch(FetchEngine.obtain(fetchConfiguration))
    }
}
