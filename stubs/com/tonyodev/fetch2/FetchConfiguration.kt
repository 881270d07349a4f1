// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

import android.content.Context

/**
 * Settings for a Fetch instance. Instances built with the same namespace share one download
 * queue; a setting left unset keeps the queue's current value.
 */
class FetchConfiguration private constructor(
    val appContext: Context,
    val namespace: String,
    internal val concurrentLimit: Int?,
    internal val retryOnNetworkGain: Boolean?,
    internal val progressReportingIntervalMillis: Long?,
) {
    class Builder(context: Context) {
        private val appContext: Context = context.applicationContext ?: context
        private var namespace = DEFAULT_NAMESPACE
        private var concurrentLimit: Int? = null
        private var retryOnNetworkGain: Boolean? = null
        private var progressInterval: Long? = null

        /** How many downloads run at the same time (at least 1). */
        fun setDownloadConcurrentLimit(downloadConcurrentLimit: Int) = apply {
            concurrentLimit = downloadConcurrentLimit.coerceAtLeast(1)
        }

        /** When true, downloads waiting for a network start again as soon as one is available. */
        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }

        /** Minimum time between two onProgress calls for one download. */
        fun setProgressReportingInterval(progressReportingIntervalMillis: Long) = apply {
            progressInterval = progressReportingIntervalMillis.coerceAtLeast(0L)
        }

        fun build() = FetchConfiguration(
            appContext, namespace, concurrentLimit, retryOnNetworkGain, progressInterval
        )
    }

    companion object {
        const val DEFAULT_NAMESPACE = "LibGlobalFetchLib"
    }
}
