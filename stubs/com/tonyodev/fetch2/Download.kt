// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/** A snapshot of one download, taken when it was handed to a callback or listener. */
class Download(
    val id: Int,
    val url: String,
    val file: String,
    val status: Status,
    /** Bytes written to [file] so far. */
    val downloaded: Long,
    /** Size of the whole file in bytes, or -1 while unknown. */
    val total: Long,
    /** Why the download last failed; Error.NONE when it has not. */
    val error: Error,
    val autoRetryAttempts: Int,
    val autoRetryMaxAttempts: Int,
) {
    /** Percent done, 0..100, or -1 while the size is unknown. */
    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total <= 0L -> -1
            else -> ((downloaded * 100) / total).toInt().coerceIn(0, 100)
        }

    override fun toString() =
        "Download(id=$id, status=$status, $downloaded/$total, file=$file)"
}
