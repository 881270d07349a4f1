/*
 * Two-way sync of the app's save states and two config files with the hidden appDataFolder of a
 * Google Drive account, with progress and Drive totals exposed as Compose state. The companion
 * object holds state shared across the process: the Drive client, a running flag that keeps manual
 * and automatic syncs from overlapping, and the totals the UI reads. setupDriveClient must run
 * before any listing or transfer, because those return empty, null or false while the client is
 * null. runSync lists Drive, plans uploads and downloads by comparing modification times, runs all
 * uploads and then all downloads, and finally refreshes the totals. Uploads copy the local
 * modification time to Drive and downloads copy Drive's time back, so after a transfer both sides
 * compare as equal.
 */
package app.norvinia.ps2.norvinia.lib

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.settings.GamesSettingsStore
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.FileContent
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Progress fields are per instance, so a sync started by autoSyncIfDue on its own instance does
 * not move the progress of an instance the UI holds.
 */
class DriveWork : ViewModel() {

    companion object {
        /**
         * Stored on/off setting read by autoSyncIfDue, setup's listener and uploadSaveStateSlot;
         * it is separate from the in-memory enabled flag below.
         */
        val PREF_ENABLED         = "pref_drive_enabled"
        /**
         * Epoch millis of the last sync whose runSync returned true.
         */
        const val PREF_LAST_SYNC = "pref_drive_last_sync"

        // Compose state, so every instance reads these directly and follows their changes.
        private var _ready                by mutableStateOf(false)
        private var _anabled              by mutableStateOf(false)
        /**
         * Filled from the sum of Drive-reported sizes, which are bytes; a file with no size counts
         * as 0.
         */
        var _totalKBinDrive               by mutableLongStateOf(0L)
        var _totalFilesInDrive            by mutableIntStateOf(0)

        /** Root URL of the Drive API: setting norvinia.drive.url (the Drive stand-in on this machine). */
        val DRIVE_URL: String
            get() = System.getProperty("norvinia.drive.url") ?: "http://127.0.0.1:8092/"

        const val TAG = "DriveSync"
        private const val MIME_BINARY = "application/octet-stream"
        private const val LOG_APPDATA_LISTING = false
        private const val SAVE_STATE_EXT = ".p2s"
        const val SSTATES_DIR = "sstates"

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val AUTO_SYNC_INTERVAL_MS = 24L * 60L * 60L * 1000L

        /**
         * Written from IO threads and from viewModelScope, and read by syncFiles and autoSyncIfDue
         * to skip starting a second sync.
         */
        @Volatile private var syncRunning = false
        /**
         * Set on the first call to autoSyncIfDue and never cleared, which limits it to one run per
         * process.
         */
        private var autoSyncStarted = false
        private var padUploadAdded = false

        private const val PREMIUM_WAIT_MS = 20_000L

        fun setReady(value: Boolean){
            DriveWork._ready = value
        }

        var enabled: Boolean
            get() = _anabled
            set(value) { DriveWork._anabled = value }

        fun setTotalKBinDrive(value: Long){
            DriveWork._totalKBinDrive = value
        }

        fun setTotalFilesInDrive(value: Int){
            DriveWork._totalFilesInDrive = value
        }

        /**
         * Formats times for the logs; 0 (no time known) or a negative value prints "nunca".
         */
        private fun ts(millis: Long): String =
            if (millis <= 0) "nunca"
            else SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(Date(millis))

        /**
         * Integer division for log text: 1536 bytes gives "1 KB" and 1023 bytes gives "0 KB".
         */
        internal fun kb(bytes: Long): String = "${bytes / 1024} KB"
        private fun mb(bytes: Long): String = String.format(Locale.US, "%.2f MB", bytes / 1_048_576.0)

        /**
         * One client for every instance; it stays null until setupDriveClient, and clearClient
         * resets it so the next caller builds a fresh one.
         */
        internal var driveService: Drive? = null

        fun clearClient() {
            driveService = null
        }

        /**
         * Runs at most once per process, and syncs only when the last successful sync is
         * AUTO_SYNC_INTERVAL_MS old or more. The flag is set before any check, so a call made while
         * sync is disabled or nobody is logged in is not retried later in the same process.
         */
        fun autoSyncIfDue(context: Context) {
            if (autoSyncStarted) return
            autoSyncStarted = true
            CoroutineScope(Dispatchers.IO).launch {
                // Returning here leaves autoSyncStarted set, so no retry happens in this process.
                if (!SharedPreferencesManager.getBoolean(context, PREF_ENABLED) || syncRunning) return@launch
                // Example: if the last sync was 23 hours ago, the difference is below 86,400,000
                // and nothing runs.
                if (System.currentTimeMillis() - SharedPreferencesManager.getLong(context, PREF_LAST_SYNC) < AUTO_SYNC_INTERVAL_MS) return@launch
                LoginWithGoogle.ensureLoaded(context)
                val account = LoginWithGoogle.account ?: return@launch
                val work = DriveWork()
                // An existing client is reused instead of being rebuilt.
                if (driveService == null) work.setupDriveClient(context, account.email)
                syncRunning = true
                try {
                    // The time is stored only when runSync returns true; individual failed
                    // transfers still count as success there.
                    if (work.runSync(context)) SharedPreferencesManager.setLong(context, PREF_LAST_SYNC, System.currentTimeMillis())
                } finally {
                    syncRunning = false
                }
            }
        }
    }

    /**
     * Instance views of the companion state, so each ViewModel shows the same values.
     */
    val ready get() = _ready
    val enabled get() = _anabled
    val totalKBinDrive get() = _totalKBinDrive
    val totalFilesInDrive get() = _totalFilesInDrive

    /**
     * syncing is true only while syncFiles runs; runSync sets syncTotal and moves syncCurrent from
     * 1 up to syncTotal.
     */
    var syncing    by mutableStateOf(false)
    var syncCurrent by mutableIntStateOf(0)
    var syncTotal   by mutableIntStateOf(0)
    /**
     * Set only by syncFiles after a successful run; it starts at 0 and is not loaded from
     * preferences here.
     */
    var lastSync by mutableLongStateOf(0L)

    /**
     * Each save of the pad editor re-uploads gamepad_positions.json while Drive sync is
     * switched on in the stored setting, as the other uploads read it. The upload runs on IO,
     * outside viewModelScope. The listener is added once per process.
     */
    fun setup(context: Context){
        if (padUploadAdded) return
        padUploadAdded = true
        CleanPadManager.onChangedListener.add {
            if (SharedPreferencesManager.getBoolean(context, PREF_ENABLED)) {
                // The pad layout lives in internal storage, the same place runSync reads it from.
                val file = File(context.filesDir.absolutePath + "/gamepad_positions.json")
                CoroutineScope(Dispatchers.IO).launch {
                    // uploadFile returns null without a client, so with no client the upload is
                    // silently skipped.
                    if (file.exists()) uploadFile(file, file.name)
                }
            }
        }
    }

    /**
     * DRIVE_APPDATA limits this client to the app's hidden appDataFolder. Every list, create and
     * update below uses that space. The signed-in account's access token (LoginWithGoogle, which
     * holds [email]'s account) is asked for anew for each request and goes on it as a bearer
     * header; requests run off the main thread and wait up to 10 s for the token to arrive.
     */
    fun setupDriveClient(context: Context, email: String) {
        // The initializer runs before every request, so each one asks for a token.
        val credential = HttpRequestInitializer { request ->
            var token: String? = null
            val tokenArrived = CountDownLatch(1)
            // The token arrives through a callback, and the latch turns that into a blocking wait
            // on the request thread.
            LoginWithGoogle.silentToken(context, listOf(DriveScopes.DRIVE_APPDATA)) {
                token = it
                tokenArrived.countDown()
            }
            // If no token arrives within 10 s, or the token is null, the request goes out without
            // an Authorization header.
            tokenArrived.await(10, TimeUnit.SECONDS)
            token?.let { request.headers.authorization = "Bearer $it" }
        }
        // DRIVE_URL is read once here, so a changed property takes effect only when a client is
        // rebuilt.
        driveService = Drive.Builder(
            NetHttpTransport(),
            GsonFactory(),
            credential
        )
            .setRootUrl(DRIVE_URL)
            .setApplicationName(context.getString(R.string.app_name))
            .build()
    }

    /**
     * Collects every page of the appDataFolder listing into one list.
     */
    private suspend fun listAppDataFiles(): List<com.google.api.services.drive.model.File> =
        withContext(Dispatchers.IO) {
            // With no client this returns an empty list instead of throwing, so callers see
            // "nothing on Drive".
            val service = driveService ?: return@withContext emptyList()
            val files = ArrayList<com.google.api.services.drive.model.File>()
            var pageToken: String? = null
            do {
                val page = service.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, size, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute()
                page.files?.let { files.addAll(it) }
                // The last page has no nextPageToken, which ends the loop.
                pageToken = page.nextPageToken
            } while (pageToken != null)
            if (LOG_APPDATA_LISTING) {
                files.forEach { Log.d(TAG, "appData: ${it.getName()}") }
            }
            files
        }

    /**
     * Refreshes the shared totals; failures are only logged and leave the previous totals in
     * place.
     */
    fun listFiles(context: Context? = null) {
        viewModelScope.launch {
            if (driveService == null) {
                Log.e(TAG, "DriveService não inicializado")
                return@launch
            }
            try {
                val driveFiles = listAppDataFiles()
                setTotalKBinDrive(driveFiles.sumOf { it.getSize() ?: 0L })
                setTotalFilesInDrive(driveFiles.size)
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao listar arquivos", e)
                // For a Drive API error response, the parsed error body holds the server's
                // message.
                if (e is GoogleJsonResponseException) {
                    val details = e.details
                    Log.e(TAG, "Detalhes do erro: ${details?.message}")
                }
            }
        }
    }

    /**
     * Calls onSync(false) at once if another sync is running; otherwise it calls onSync with
     * runSync's result.
     */
    fun syncFiles(context: Context, onSync: (Boolean) -> Unit){
        viewModelScope.launch {
            if (syncRunning) {
                onSync(false)
                return@launch
            }
            // Both flags are set before the run, and the finally block clears them even if the
            // coroutine is cancelled.
            syncRunning = true
            syncing = true
            try {
                val ok = runSync(context)
                if (ok) {
                    lastSync = System.currentTimeMillis()
                    SharedPreferencesManager.setLong(context, PREF_LAST_SYNC, lastSync)
                }
                onSync(ok)
            } finally {
                syncing = false
                syncRunning = false
            }
        }
    }

    // Two-way sync: whichever side has the newer modification time wins.
    internal suspend fun runSync(context: Context): Boolean = withContext(Dispatchers.IO) {
        val syncStart = System.currentTimeMillis()
        // The counters only feed the log lines at the end or on failure.
        var uploaded = 0; var downloaded = 0; var unchanged = 0; var failed = 0
        try {
            Log.i(TAG, "========== SYNC INICIADO ==========")

            val driveFiles = listAppDataFiles()
            val extRoot = context.getExternalFilesDir(null)
            if (extRoot == null) {
                Log.e(TAG, "getExternalFilesDir(null) == null — sync abortado")
                return@withContext false
            }
            // associateBy keeps the last file for a duplicated name, so only that copy's time is
            // compared.
            val remoteByName = driveFiles.associateBy { it.getName() }
            Log.i(TAG, "DRIVE: ${driveFiles.size} arquivo(s) no appDataFolder")
            driveFiles.forEach { f ->
                Log.i(TAG, "   [drive] ${f.getName()} | ${kb(f.getSize() ?: 0)} | ${ts(f.getModifiedTime()?.value ?: 0L)}")
            }

            val sstatesDir = File(extRoot, SSTATES_DIR)
            // walkTopDown also descends into subfolders; only files ending in .p2s count as save
            // states.
            val exFiles = if (sstatesDir.isDirectory) {
                sstatesDir.walkTopDown().filter { it.isFile && it.name.endsWith(SAVE_STATE_EXT) }.toList()
            } else emptyList<File>()
            Log.i(TAG, "LOCAL: ${exFiles.size} save state(s) em ${sstatesDir.absolutePath}")

            val toUpload = ArrayList<Pair<File, String>>()
            val toDownload = ArrayList<Pair<com.google.api.services.drive.model.File, File>>()

            for (exFile in exFiles) {
                // The remote name is the path relative to the external root, e.g.
                // <extRoot>/sstates/a/b.p2s becomes "sstates/a/b.p2s".
                val remoteName = relativeRemoteName(exFile, extRoot) ?: run {
                    Log.w(TAG, "   [?] fora do extRoot, ignorado: ${exFile.absolutePath}")
                    continue
                }
                // A file missing on Drive compares against 0, so any local file with a positive
                // time is uploaded.
                val driveModified = remoteByName[remoteName]?.getModifiedTime()?.value ?: 0L
                // A strict greater-than: equal times mean unchanged, which relies on the transfer
                // methods copying times across.
                if (exFile.lastModified() > driveModified) {
                    Log.i(TAG, "   [UP] $remoteName | ${kb(exFile.length())} | local ${ts(exFile.lastModified())} > drive ${ts(driveModified)}")
                    toUpload += exFile to remoteName
                } else {
                    Log.i(TAG, "   [OK] $remoteName | já no drive (local ${ts(exFile.lastModified())} <= drive ${ts(driveModified)})")
                    unchanged++
                }
            }

            val fileRoot = File(context.filesDir.absolutePath)
            // Stripping the slashes turns "/games_setting.json" into "games_setting.json"; config
            // files sit at Drive's top level under their bare names.
            val configNames = listOf("/games_setting.json", "/gamepad_positions.json").map { it.replace("/", "") }

            // A missing local config is neither uploaded nor counted; the download pass below
            // fetches it if Drive has it.
            for (confName in configNames) {
                val localFile = File(fileRoot, confName)
                if (localFile.exists()) {
                    val driveModified = remoteByName[confName]?.getModifiedTime()?.value ?: 0L
                    if (localFile.lastModified() > driveModified) {
                        Log.i(TAG, "   [UP] $confName | config | local ${ts(localFile.lastModified())} > drive ${ts(driveModified)}")
                        toUpload += localFile to confName
                    } else {
                        Log.i(TAG, "   [OK] $confName | config já no drive (local ${ts(localFile.lastModified())} <= drive ${ts(driveModified)})")
                        unchanged++
                    }
                }
            }

            // The upload and download tests are opposite strict comparisons, so no file is planned
            // for both, and equal times plan neither.
            for (df in driveFiles) {
                // Drive entries without a name are skipped.
                val driveName = df.getName() ?: continue
                if (configNames.contains(driveName)) {
                    val localFile = File(fileRoot, driveName)
                    val driveModified = df.getModifiedTime()?.value ?: 0L
                    when {
                        !localFile.exists() -> {
                            Log.i(TAG, "   [DOWN] $driveName | config | não existe local")
                            toDownload += df to localFile
                        }
                        driveModified > localFile.lastModified() -> {
                            Log.i(TAG, "   [DOWN] $driveName | config | drive ${ts(driveModified)} > local ${ts(localFile.lastModified())}")
                            toDownload += df to localFile
                        }
                    }
                } else if (driveName.startsWith("$SSTATES_DIR/") && driveName.endsWith(SAVE_STATE_EXT)) {
                    val driveSize = df.getSize() ?: 0L
                    // A zero-byte remote save state is never downloaded, so it cannot overwrite a
                    // local one.
                    if (driveSize == 0L) {
                        Log.w(TAG, "   [!] $driveName tem 0 bytes no drive, download pulado")
                        continue
                    }
                    val localFile = File(extRoot, driveName)
                    // A name leading out of the save-state folder (e.g. "sstates/../x.p2s") is skipped.
                    if (!localFile.canonicalPath.startsWith(File(extRoot, SSTATES_DIR).canonicalPath + File.separator)) continue
                    val driveModified = df.getModifiedTime()?.value ?: 0L
                    when {
                        !localFile.exists() -> {
                            Log.i(TAG, "   [DOWN] $driveName | ${kb(driveSize)} | não existe local")
                            toDownload += df to localFile
                        }
                        driveModified > localFile.lastModified() -> {
                            Log.i(TAG, "   [DOWN] $driveName | ${kb(driveSize)} | drive ${ts(driveModified)} > local ${ts(localFile.lastModified())}")
                            toDownload += df to localFile
                        }
                    }
                }
            }

            // The total sets the progress bounds before any transfer starts.
            val total = toUpload.size + toDownload.size
            Log.i(TAG, "PLANO: $total arquivo(s) a sincronizar ($unchanged já em dia)")
            syncTotal   = total
            syncCurrent = 0

            for ((file, remoteName) in toUpload) {
                // Incremented before each transfer, so syncCurrent reads 1 during the first one.
                syncCurrent++
                val r = uploadFile(file, remoteName)
                // A failed upload is counted and the sync continues; it does not make runSync
                // return false.
                if (r != null) uploaded++ else failed++
            }

            for ((df, localFile) in toDownload) {
                syncCurrent++
                val isConfig = localFile.name == GamesSettingsStore.FILE_NAME
                val onDownload: ((File) -> Boolean)? = if (isConfig) {
                    { f -> GamesSettingsStore.replaceWith(context, f) }
                } else null
                // A missing remote time passes 0, which skips setting the local time.
                val ok = downloadFromDrive(df.getId(), localFile, df.getModifiedTime()?.value ?: 0L, onDownload)
                if (ok) downloaded++ else failed++
            }

            // The app page's Drive row shows what Drive holds after the sync.
            val after = listAppDataFiles()
            setTotalKBinDrive(after.sumOf { it.getSize() ?: 0L })
            setTotalFilesInDrive(after.size)
            Log.i(TAG, "========== SYNC OK: $uploaded enviado(s), $downloaded baixado(s), " +
                "$unchanged sem mudança, $failed falha(s) em ${System.currentTimeMillis() - syncStart}ms ==========")
            true
        } catch (e: Exception) {
            Log.e(TAG, "========== SYNC FALHOU após ${System.currentTimeMillis() - syncStart}ms ($uploaded enviado(s), $downloaded baixado(s)) ==========", e)
            false
        }
    }

    /**
     * Uploads the save state of one slot right after it is written; returns true only when Drive
     * returned a file id.
     */
    suspend fun uploadSaveStateSlot(context: Context, slot: Int): Boolean {
        if (!SharedPreferencesManager.getBoolean(context, PREF_ENABLED)) {
            Log.i(TAG, "[auto] slot $slot: sync desligado nas configurações, nada a enviar")
            return false
        }

        val extRoot = context.getExternalFilesDir(null) ?: run {
            Log.e(TAG, "[auto] slot $slot: getExternalFilesDir(null) == null")
            return false
        }
        // The slot's file path comes from the native emulator bridge; null means no path is known.
        val path = NativeAppBridge.getGamePathSlot(slot) ?: run {
            Log.w(TAG, "[auto] slot $slot: emulador não retornou path do save state")
            return false
        }
        val file = File(path)
        if (!file.exists()) {
            Log.w(TAG, "[auto] slot $slot: arquivo não existe em $path")
            return false
        }
        // The file must sit under the external root so its remote name matches the one runSync
        // computes.
        val remoteName = relativeRemoteName(file, extRoot) ?: run {
            Log.w(TAG, "[auto] slot $slot: $path está fora de ${extRoot.absolutePath}")
            return false
        }

        // The client is built on demand here, because this can run before any sync has set it up.
        if (driveService == null) {
            LoginWithGoogle.ensureLoaded(context)
            val account = LoginWithGoogle.account ?: run {
                Log.w(TAG, "[auto] slot $slot: sem conta Google logada neste processo")
                return false
            }
            setupDriveClient(context, account.email)
            if (driveService == null) {
                Log.e(TAG, "[auto] slot $slot: falhou ao construir o client do Drive")
                return false
            }
        }

        Log.i(TAG, "[auto] slot $slot: [UP] $remoteName | ${kb(file.length())} | ${ts(file.lastModified())}")
        return uploadFile(file, remoteName) != null
    }

    /**
     * Example: root "/x/files/" or "/x/files" becomes "/x/files/", and "/x/files/sstates/a.p2s"
     * gives "sstates/a.p2s". The trailing separator keeps "/x/files2/…" from matching.
     */
    private fun relativeRemoteName(file: File, root: File): String? {
        val rootPath = root.absolutePath.removeSuffix(File.separator) + File.separator
        val filePath = file.absolutePath
        if (!filePath.startsWith(rootPath)) return null
        // Separators become '/' so remote names are the same on any platform.
        return filePath.removePrefix(rootPath).replace(File.separatorChar, '/')
    }

    /**
     * Updates the Drive file with the same name if one exists, otherwise creates it; returns the
     * file id, or null on any error or when there is no client.
     */
    suspend fun uploadFile(file: File, filename: String): String? =
        withContext(Dispatchers.IO){
            val service = driveService ?: return@withContext null
            try {
                val content = FileContent(MIME_BINARY, file)
                // Keep the local modification time so later syncs compare like with like.
                val metadata = com.google.api.services.drive.model.File()
                    .setModifiedTime(DateTime(file.lastModified()))
                // Each upload costs one extra list request to look up the name.
                val existing = findFileInAppData(service, filename)
                val result = if (existing != null) {
                    // An update sends no name or parents, so the existing file keeps both.
                    service.files().update(existing.getId(), metadata, content).setFields("id").execute()
                } else {
                    // New files get their name and the appDataFolder parent only here.
                    metadata.setName(filename).setParents(listOf("appDataFolder"))
                    service.files().create(metadata, content).setFields("id").execute()
                }
                result.getId()
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao enviar $filename", e)
                null
            }
        }

    suspend fun findFileInAppData(driveService: Drive, fileName: String): com.google.api.services.drive.model.File? =
        withContext(Dispatchers.IO){
            // Backslashes are escaped before quotes; the reverse order would double the backslash
            // added for each quote. Example: O'Neil becomes O\'Neil.
            val escaped = fileName.replace("\\", "\\\\").replace("'", "\\'")
            driveService.files().list()
                .setSpaces("appDataFolder")
                .setQ("name = '$escaped' and trashed = false")
                .setFields("files(id, name, size, modifiedTime)")
                .execute()
                .files
                ?.firstOrNull()
        }

    /**
     * Downloads into a ".part" file next to the target, then either hands it to commit or copies
     * it over the target. Returns false on error or when there is no client.
     */
    suspend fun downloadFromDrive(
        fileId: String,
        destLocal: File,
        remoteModifiedTime: Long = 0,
        commit: ((File) -> Boolean)? = null
    ): Boolean =
        withContext(Dispatchers.IO){
            val service = driveService ?: return@withContext false
            // Example: sstates/a.p2s downloads first to sstates/a.p2s.part.
            val tmp = File(destLocal.path + ".part")
            try {
                // Creates the save-state subfolders that exist only on Drive.
                destLocal.parentFile?.mkdirs()
                FileOutputStream(tmp).use { out ->
                    service.files().get(fileId).executeMediaAndDownloadTo(out)
                }
                val committed = if (commit != null) {
                    commit(tmp)
                } else {
                    tmp.copyTo(destLocal, overwrite = true)
                    true
                }
                // Copying Drive's time onto the local file makes the next sync treat the two
                // copies as equal.
                if (committed && remoteModifiedTime > 0L) destLocal.setLastModified(remoteModifiedTime)
                committed
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao baixar ${destLocal.name}", e)
                false
            } finally {
                // The temporary file is deleted in every case, including after commit, so commit
                // must finish using it before it returns.
                tmp.delete()
            }
        }
}
