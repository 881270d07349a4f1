// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

/** Download events. Fetch calls every method on the main thread, in the order events happened. */
interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}
