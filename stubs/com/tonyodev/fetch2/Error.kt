// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/**
 * Why a download or a request failed. Compared by [value], so `error == Error.NO_STORAGE_SPACE`
 * holds for every instance of that kind; each failure gets its own instance, so the attached
 * [httpResponse] and [throwable] belong to that failure only.
 */
class Error private constructor(
    val value: Int,
    val name: String,
    val httpResponse: HttpResponse? = null,
    val throwable: Throwable? = null,
) {
    internal fun with(httpResponse: HttpResponse? = null, throwable: Throwable? = null) =
        Error(value, name, httpResponse ?: this.httpResponse, throwable ?: this.throwable)

    override fun equals(other: Any?) = other is Error && other.value == value
    override fun hashCode() = value
    override fun toString() = if (httpResponse != null) "$name ($httpResponse)" else name

    companion object {
        @JvmField val NONE = Error(-1, "NONE")
        @JvmField val UNKNOWN = Error(0, "UNKNOWN")
        @JvmField val NO_NETWORK_CONNECTION = Error(1, "NO_NETWORK_CONNECTION")
        @JvmField val CONNECTION_TIMED_OUT = Error(2, "CONNECTION_TIMED_OUT")
        @JvmField val UNKNOWN_HOST = Error(3, "UNKNOWN_HOST")
        @JvmField val REQUEST_NOT_SUCCESSFUL = Error(4, "REQUEST_NOT_SUCCESSFUL")
        @JvmField val HTTP_NOT_FOUND = Error(5, "HTTP_NOT_FOUND")
        @JvmField val UNKNOWN_IO_ERROR = Error(6, "UNKNOWN_IO_ERROR")
        @JvmField val NO_STORAGE_SPACE = Error(7, "NO_STORAGE_SPACE")
        @JvmField val FILE_ALLOCATION_FAILED = Error(8, "FILE_ALLOCATION_FAILED")
        @JvmField val WRITE_PERMISSION_DENIED = Error(9, "WRITE_PERMISSION_DENIED")
        @JvmField val FILE_NOT_CREATED = Error(10, "FILE_NOT_CREATED")
        @JvmField val REQUEST_DOES_NOT_EXIST = Error(11, "REQUEST_DOES_NOT_EXIST")
        @JvmField val INVALID_URL = Error(12, "INVALID_URL")
    }
}
