// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/**
 * A download to make: [url] is fetched into the local path [file]. The id depends only on the
 * url and the file, so enqueueing the same pair again addresses the same download.
 */
class Request(val url: String, val file: String) {
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var priority: Priority = Priority.NORMAL
    var networkType: NetworkType = NetworkType.ALL
    /** How many times a failed download is tried again by itself before onError. */
    var autoRetryMaxAttempts: Int = 0
    var enqueueAction: EnqueueAction = EnqueueAction.UPDATE_ACCORDINGLY

    override fun toString() = "Request(id=$id, url=$url, file=$file)"
}
