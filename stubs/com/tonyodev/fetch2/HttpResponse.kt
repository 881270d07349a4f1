// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/** The HTTP status the server answered with, attached to an [Error] when there was one. */
class HttpResponse(val code: Int, val message: String?) {
    override fun toString() = "HTTP $code${message?.let { " $it" } ?: ""}"
}
