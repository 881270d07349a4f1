package app.norvinia.ps2.norvinia

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.user.GamesSync
import app.norvinia.ps2.utils.ExtractListener
import app.norvinia.ps2.utils.SevenZipExtractor
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Installs a finished download: the archive in filesDir/games (zip, or 7z/rar through SevenZipExtractor) is
 * extracted there and removed, the game then points at its disc image and is marked installed
 * (status 2; 4 when extraction fails). Constructing it starts the work on a thread of its own.
 */
class GameInstaller(context: Context, private val game: GameManager) {
    private val appContext = context.applicationContext

    init {
        DownloadKeeper.installStarted(appContext, game.id)
        game.status = 1
        Thread({ install() }, "install-${game.id}").start()
    }

    private fun install() {
        val dir = File(appContext.filesDir, "games")
        val archive = File(dir, game.gameFileName)
        val image = try {
            when (archive.extension.lowercase()) {
                "zip" -> unzip(archive, dir)
                "7z", "rar" -> extractWithSevenZip(archive, dir)
                else -> archive.takeIf { it.isFile }
            }
        } catch (e: Exception) {
            Log.e(TAG, "install of ${archive.name} failed", e)
            null
        }
        if (image != null && image != archive) archive.delete()
        Handler(Looper.getMainLooper()).post {
            // the download's progress notification ends with the install, as on a failed download
            game.notificationController = null
            Utils.dismissGameNotification(appContext, game.id)
            if (image != null) {
                game.gameFileName = image.name
                game.progress = 100f
                game.status = 2
            } else {
                game.status = 4
            }
            GameInstallManager.updateList(appContext)
            if (image != null) GamesSync.onGameInstalled(appContext)
            DownloadKeeper.installFinished(game.id)
        }
    }

    /** Extracts every entry (names flattened) and returns the largest file, the disc image. */
    private fun unzip(archive: File, dir: File): File? {
        val out = mutableListOf<File>()
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (!entry.isDirectory) {
                    val file = File(dir, File(entry.name).name)
                    file.outputStream().use { zip.copyTo(it) }
                    out += file
                }
                zip.closeEntry()
            }
        }
        return out.maxByOrNull { it.length() }
    }

    private fun extractWithSevenZip(archive: File, dir: File): File? {
        val before = dir.walk().map { it.path }.toSet()
        var failed = false
        SevenZipExtractor.Extract(archive.path, dir.path, object : ExtractListener {
            override fun onProgress(percent: String) {}
            override fun onCompleted() {}
            override fun onError(message: String) {
                failed = true
            }
        })
        if (failed) return null
        // the image may sit in a folder of the archive: it is moved up to the games folder, as unzip does
        val image = dir.walk().filter { it.isFile && it.path !in before }.maxByOrNull { it.length() } ?: return null
        return File(dir, image.name).also { if (image.parentFile != dir) image.renameTo(it) }
    }

    private companion object {
        const val TAG = "GameInstaller"
    }
}
