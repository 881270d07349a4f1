// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/** Lifecycle state of a download. */
enum class Status {
    NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED
}
