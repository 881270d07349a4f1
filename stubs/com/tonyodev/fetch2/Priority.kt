// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/** Queue order: higher priorities start first, equal priorities in enqueue order. */
enum class Priority(val value: Int) { LOW(-1), NORMAL(0), HIGH(1) }
