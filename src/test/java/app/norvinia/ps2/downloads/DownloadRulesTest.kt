/*
 * Tests the download and install rules without any UI: GameInstaller extracting zip, 7z and rar
 * archives built by the test, SevenZipExtractor's completion callback, NewDownloadSystem giving
 * status 3 when the game server fails or lacks a file, and the cool-down of canDownloadGameNow and
 * registerDownloadTime. The Downloads helper resets shared state before each test. It waits by
 * running the main looper, because download and install threads post their results there. tearDown
 * turns off server failures, resets billing and refreshes premium state.
 */
package app.norvinia.ps2.downloads

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.GameInstaller
import app.norvinia.ps2.norvinia.NewDownloadSystem
import app.norvinia.ps2.norvinia.PremiumManager
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.start.StandInServers
import app.norvinia.ps2.utils.ExtractListener
import app.norvinia.ps2.utils.SevenZipExtractor
import com.android.billingclient.api.BillingStandIn
import com.pelreno.lemuroid.app.norvinia.FetchDownloader
import net.sf.sevenzipjbinding.IOutCreateCallback
import net.sf.sevenzipjbinding.IOutItem7z
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.OutItemFactory
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream
import net.sf.sevenzipjbinding.util.ByteArrayStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules under the download jobs: archive extraction, download statuses on failure, the cool-down. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    init {
        StandInServers.start()
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use recreates the folder, which the install test empties between archives.
     */
    private val games get() = File(ctx.filesDir, "games").apply { mkdirs() }
    /**
     * 300,000 bytes that are not all the same, so a truncated or zero-filled extraction fails
     * contentEquals.
     */
    private val image = ByteArray(300_000) { (it * 31 % 251).toByte() }

    @Before
    fun setUp() {
        Downloads.reset(ctx)
    }

    @After
    fun tearDown() {
        StandInServers.game.failing = false
        BillingStandIn.reset()
        PremiumManager.refresh(ctx)
        Downloads.idle()
    }

    /** zip, 7z and rar archives (image in a folder) are extracted by the installer into the games folder; a broken one is an error (4). */
    @Test
    fun installerExtractsZip7zAndRar() {
        val makers = mapOf<String, (File) -> Unit>(
            "zip" to { f -> ZipOutputStream(f.outputStream()).use { it.putNextEntry(ZipEntry("dir/game.iso")); it.write(image) } },
            "7z" to { f -> sevenZip(f, "dir/game.iso", image) },
            "rar" to { f -> f.writeBytes(rar5("dir/game.iso", image)) },
            "bad.7z" to { f -> f.writeBytes(ByteArray(100) { 7 }) },
        )
        // Each archive gets its own id and name; for example, index 2 (rar) gives id 902 and
        // g2.rar. The folder is emptied first so that a game.iso left by the previous archive
        // cannot pass.
        makers.entries.forEachIndexed { i, (ext, make) ->
            games.listFiles()?.forEach { it.delete() }
            val archive = File(games, "g$i.$ext").also(make)
            val game = GameInstallManager.addGame(ctx, GameManager(id = 900 + i, title = ext, gameFileName = archive.name))
            // Constructing the installer starts the install, and the status stays 1 until it ends,
            // which is the condition the wait below polls.
            GameInstaller(ctx, game)
            Downloads.until { game.status != 1 }
            // The "bad.7z" file is 100 identical bytes and not an archive, so status 4 is
            // expected.
            if (ext.startsWith("bad")) {
                assertEquals(ext, 4, game.status)
            } else {
                assertEquals(ext, 2, game.status)
                // The folder inside the archive is dropped: the image lands directly in games/,
                // and its name replaces the archive's name.
                assertEquals(ext, "game.iso", game.gameFileName)
                assertTrue(ext, File(games, "game.iso").readBytes().contentEquals(image))
                assertFalse(ext, archive.exists())
            }
        }
    }

    /** SevenZipExtractor reports completion once, when every file is written and closed. */
    @Test
    fun unzip2CompletesOnce() {
        // Two files: a.bin with the whole image and b.bin with its first 1000 bytes.
        val archive = File(games, "two.rar").apply { writeBytes(rar5("a.bin", image, "b.bin" to image.copyOf(1000))) }
        val out = File(ctx.cacheDir, "out")
        var completed = 0
        var sizesAtCompletion = listOf<Long>()
        var error: String? = null
        // The asserts come right after this call without waiting, so Extract must have reported
        // back by the time it returns.
        SevenZipExtractor.Extract(archive.path, out.path, object : ExtractListener {
            override fun onProgress(percent: String) {}
            override fun onCompleted() {
                completed++
                sizesAtCompletion = listOf(File(out, "a.bin").length(), File(out, "b.bin").length())
            }
            override fun onError(message: String) { error = message }
        })
        assertEquals(null, error)
        assertEquals(1, completed)
        assertEquals(listOf(image.size.toLong(), 1000L), sizesAtCompletion)
    }

    /** A download the server fails (503 after the retries) or lacks (404) ends in the download error status 3. */
    @Test
    fun failedDownloadsGiveErrorStatus() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The downloader is initialised before the first startDownloadPlay call.
        FetchDownloader.initFetch(ctx)
        StandInServers.game.failing = true
        val failing = GameManager(id = 101, title = "Sky Racer Turbo", gameFileName = "sky_racer_turbo.zip")
        NewDownloadSystem.startDownloadPlay(activity, failing)
        // Gets 20 s instead of 10, because the server's failures are retried first.
        Downloads.until(20_000) { failing.status == 3 }
        StandInServers.game.failing = false
        // Clears the time stored by the first attempt, so the cool-down does not block the second
        // download.
        SharedPreferencesManager.setLong(ctx, "LAST_DOWNLOAD_TIME_KEY", 0L)
        // The server has no file for this game, so the download gets a 404.
        val missing = GameManager(id = 199, title = "Missing", gameFileName = "missing_game.zip")
        NewDownloadSystem.startDownloadPlay(activity, missing)
        Downloads.until { missing.status == 3 }
        assertFalse(File(games, "missing_game.zip").length() > 0)
    }

    /** Free users wait newDownloadSystemTime minutes after a download; premium users and the old system do not. */
    @Test
    fun coolDownArithmetic() {
        val key = "LAST_DOWNLOAD_TIME_KEY"
        val min = TimeUnit.MINUTES.toMillis(1)
        AppSettings.newDownloadSystemTime = 30
        assertTrue(NewDownloadSystem.canDownloadGameNow(ctx).first)
        NewDownloadSystem.registerDownloadTime(ctx)
        val stamp = SharedPreferencesManager.getLong(ctx, key)
        NewDownloadSystem.canDownloadGameNow(ctx).let { (ok, left) ->
            assertFalse(ok)
            // Just registered with a 30-minute window, so between 29 and 30 minutes remain,
            // allowing for time passed during the test.
            assertTrue(left in 29 * min..30 * min)
        }
        // a second download inside the window does not restart it
        SharedPreferencesManager.setLong(ctx, key, stamp - 10 * min)
        NewDownloadSystem.registerDownloadTime(ctx)
        assertEquals(stamp - 10 * min, SharedPreferencesManager.getLong(ctx, key))
        NewDownloadSystem.canDownloadGameNow(ctx).let { (ok, left) ->
            assertFalse(ok)
            assertTrue(left in 19 * min..20 * min)
        }
        // 31 minutes is more than 30, so downloading is allowed; raising the window to 45 blocks
        // it again, and turning the new system off lifts the limit.
        SharedPreferencesManager.setLong(ctx, key, System.currentTimeMillis() - 31 * min)
        assertTrue(NewDownloadSystem.canDownloadGameNow(ctx).first)
        AppSettings.newDownloadSystemTime = 45
        assertFalse(NewDownloadSystem.canDownloadGameNow(ctx).first)
        AppSettings.useNewDownloadSystem = false
        assertTrue(NewDownloadSystem.canDownloadGameNow(ctx).first)
        AppSettings.useNewDownloadSystem = true
        AppSettings.newDownloadSystemTime = 30

        // premium (billing stand-in paid, test only) is not limited
        SharedPreferencesManager.setLong(ctx, key, System.currentTimeMillis())
        AppSettings.setUser(ctx, User(googleId = "g-1", name = "Player"))
        PremiumManager.refresh(ctx)
        // Idling lets the result of the premium refresh, posted to the main looper, take effect
        // before the check.
        Downloads.idle()
        assertFalse(NewDownloadSystem.canDownloadGameNow(ctx).first)
        BillingStandIn.paid = true
        BillingStandIn.buy("sub_premium", null)
        // After the paid purchase, the refresh reads the premium state again; the idle below
        // applies it before the check.
        PremiumManager.refresh(ctx)
        Downloads.idle()
        assertTrue(NewDownloadSystem.canDownloadGameNow(ctx).first)
    }

    /** A 7z archive written by sevenzipjbinding itself. */
    private fun sevenZip(file: File, name: String, data: ByteArray) {
        // Writes one item whose path includes the folder; the progress and result callbacks are
        // left empty.
        RandomAccessFile(file, "rw").use { raf ->
            val archive = SevenZip.openOutArchive7z()
            archive.createArchive(RandomAccessFileOutStream(raf), 1, object : IOutCreateCallback<IOutItem7z> {
                override fun setOperationResult(ok: Boolean) {}
                override fun setTotal(total: Long) {}
                override fun setCompleted(complete: Long) {}
                override fun getItemInformation(index: Int, factory: OutItemFactory<IOutItem7z>) =
                    factory.createOutItem().apply { dataSize = data.size.toLong(); propertyPath = name }
                override fun getStream(index: Int) = ByteArrayStream(data, false)
            })
            archive.close()
        }
    }

    /** A RAR 5 archive with stored (uncompressed) files, laid out per the published RAR 5.0 format. */
    private fun rar5(name: String, data: ByteArray, vararg more: Pair<String, ByteArray>): ByteArray {
        // Each block is the CRC32 of its header, written as 4 bytes with the lowest byte first,
        // followed by the header: the length of the fields as a vint, then the fields. Each file
        // header is followed directly by the file's raw bytes.
        val out = ByteArrayOutputStream()
        fun vint(b: ByteArrayOutputStream, v: Long) {
            var x = v
            // Writes 7 bits per byte, low bits first, with the high bit set while more bytes
            // follow; for example, 300 gives 0xAC and then 0x02.
            while (x >= 0x80) { b.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
            b.write(x.toInt())
        }
        fun u32(b: ByteArrayOutputStream, v: Long) = repeat(4) { b.write((v ushr (8 * it)).toInt() and 0xff) }
        fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value
        fun block(body: ByteArrayOutputStream.() -> Unit) {
            val fields = ByteArrayOutputStream().apply(body).toByteArray()
            val header = ByteArrayOutputStream().apply { vint(this, fields.size.toLong()); write(fields) }.toByteArray()
            u32(out, crc(header)); out.write(header)
        }
        out.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00))
        block { vint(this, 1); vint(this, 0); vint(this, 0) } // main archive header
        // The first file comes first, then the extra files in the order given.
        for ((n, d) in listOf(name to data) + more) {
            block {
                vint(this, 2); vint(this, 2); vint(this, d.size.toLong()) // file header with a data area
                vint(this, 4); vint(this, d.size.toLong()); vint(this, 0x20); u32(this, crc(d)) // flags: CRC32 present
                vint(this, 0); vint(this, 0) // stored, Windows
                val nb = n.toByteArray(); vint(this, nb.size.toLong()); write(nb)
            }
            out.write(d)
        }
        block { vint(this, 5); vint(this, 0); vint(this, 0) } // end of archive
        return out.toByteArray()
    }
}

/** Shared by the downloads tests: state reset and waiting on the download threads. */
internal object Downloads {
    /**
     * Resets the state shared across tests: disk space, the game list, the download settings, the
     * ad flag and billing.
     */
    fun reset(ctx: Context) {
        val games = File(ctx.filesDir, "games").apply { mkdirs() }
        // StatFs looks stats up by path, so the files and games folders are registered, and the
        // games path is registered again with a trailing slash in case it is asked in that form.
        listOf(ctx.filesDir, games).forEach { ShadowStatFs.registerStats(it, 1_000_000, 1_000_000, 1_000_000) }
        ShadowStatFs.registerStats(games.path + "/", 1_000_000, 1_000_000, 1_000_000)
        // Removes every entry from the game list.
        GameInstallManager.getGameList(ctx).forEach { GameInstallManager.removeGame(ctx, it) }
        AppSettings.useNewDownloadSystem = true
        AppSettings.newDownloadSystemTime = 30
        NewDownloadSystem.watchedAdWaitingForDownload = false
        BillingStandIn.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds (download and install threads post to it). */
    fun until(ms: Long = 10_000, step: () -> Unit = ::idle, cond: () -> Boolean) {
        var waited = 0L
        while (true) {
            step()
            if (cond()) return
            check(waited < ms) { "condition not reached in $ms ms" }
            Thread.sleep(10); waited += 10
        }
    }
}
