// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/** Which networks a download may use. Only ALL is implemented (the app uses nothing else). */
enum class NetworkType { ALL }
