// Stand-in for Fetch2's fetch2core DownloadBlock (com.tonyodev.fetch2:fetch2core), which no
// registry here serves. This replacement downloads over one connection, so a download has a
// single block covering the whole file.
package com.tonyodev.fetch2core

/** One byte range of a download and how much of it has arrived. */
class DownloadBlock(
    val downloadId: Int,
    val blockPosition: Int,
    val startByte: Long,
    val endByte: Long,
    val downloadedBytes: Long,
)
