// Stand-in for Fetch2's fetch2core callback types (com.tonyodev.fetch2:fetch2core), which no
// registry here serves. Written from the app's calls (FetchDownloader.kt); only what it uses.
package com.tonyodev.fetch2core

/** Callback with a non-null result; Fetch calls it on the main thread. */
fun interface Func<R> {
    fun call(result: R)
}

/** Callback whose result may be null (for example a download that does not exist). */
fun interface Func2<R> {
    fun call(result: R?)
}
