// Part of the Fetch2 replacement (com.tonyodev.fetch2:fetch2), which no registry here serves.
// Written from the app's calls (FetchDownloader.kt); only the members it uses.
package com.tonyodev.fetch2

/**
 * What enqueue does when a download with the same id (same url and file) or the same file exists.
 * REPLACE_EXISTING stops and forgets the old one and deletes its file, then starts afresh.
 * UPDATE_ACCORDINGLY keeps an active or completed one, resumes a paused one, and requeues a
 * failed or cancelled one from its partial file.
 */
enum class EnqueueAction { REPLACE_EXISTING, UPDATE_ACCORDINGLY }
