// Shared engine of the two emulator-core stand-ins (the ARMSX2 V2 core
// kr.co.iefriends.pcsx2v2.NativeApp and the default engine app.norvinia.ps2.emulation.NativeApp),
// which no registry serves. Not a stand-in for any outside class itself: it keeps the settings it
// is given, runs a "VM" that blocks its thread until shutdown, reports a frame rate and the disc
// serial (read from the ISO with the app's IsoSerial) while a game runs, keeps pad state per port,
// and writes/reads save states as real zip files with a PNG thumbnail.
package standin.core

import app.norvinia.ps2.user.mygames.IsoSerial
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

internal class StandInCore(
    /** 32-bit save-state version written to "PCSX2 Savestate Version.id" (major in the high half). */
    private val stateVersion: Long,
    private val stateLabel: String,
    /** Also write "PCSX2 Internal Structures.dat" (the default engine's layout, DefaultStateLayout). */
    private val internalStructures: Boolean = false,
) {
    private val lock = Object()
    private var stopRequested = false

    @Volatile var running = false; private set
    @Volatile var paused = false
    @Volatile var gamePath: String? = null; private set
    @Volatile var serial: String = ""; private set
    @Volatile var crc: String = "00000000"; private set
    @Volatile var title: String? = null; private set
    @Volatile var lastLoadedState: String? = null; private set

    /** Every "section/key" → value given with setSetting. */
    val settings = ConcurrentHashMap<String, String>()
    /** Every other setter, by its name (e.g. "setAspectRatio" → 2). */
    val options = ConcurrentHashMap<String, Any>()
    private val pads = Array(2) { ConcurrentHashMap<Int, Int>() }

    /**
     * Boots [path] ("" = BIOS) and blocks until [shutdown] or interruption. Returns false at once
     * when a VM already runs or the game file does not exist (a failed boot). [onBoot] runs just
     * before the VM counts as running.
     */
    fun run(path: String, onBoot: () -> Unit = {}): Boolean {
        synchronized(lock) {
            if (running) return false
            if (path.isNotEmpty() && !File(path).isFile) return false
            val file = File(path)
            serial = if (path.isEmpty()) "" else IsoSerial.read(file) ?: fallbackSerial(file.name)
            crc = if (path.isEmpty()) "00000000" else crc32Hex(serial)
            title = if (path.isEmpty()) "BIOS" else file.name.substringBeforeLast('.')
            gamePath = path
            lastLoadedState = null
            onBoot()
            stopRequested = false
            running = true
        }
        try {
            synchronized(lock) { while (!stopRequested) lock.wait() }
        } catch (_: InterruptedException) {
        } finally {
            synchronized(lock) {
                running = false
                stopRequested = false
                serial = ""
                crc = "00000000"
                gamePath = null
                lock.notifyAll()
            }
        }
        return true
    }

    fun shutdown() {
        synchronized(lock) {
            if (running) {
                stopRequested = true
                lock.notifyAll()
            }
        }
    }

    /** -1 = no VM; 0 = VM paused; else a nominal NTSC rate scaled by nominal speed and capped. */
    fun fps(): Float {
        if (!running) return -1f
        if (paused) return 0f
        val speed = (options["setNominalSpeed"] as? Int)?.takeIf { it > 0 } ?: 100
        val cap = (options["setFpsCap"] as? Int) ?: 0
        val fps = 59.94f * speed / 100f
        return if (cap > 0) minOf(fps, cap.toFloat()) else fps
    }

    fun busy(level: Float): Float = if (running && !paused) level else 0f

    // ---- pads ----
    fun setPad(port: Int, key: Int, value: Int, pressed: Boolean) {
        val pad = pads.getOrNull(port) ?: return
        if (pressed) pad[key] = value else pad.remove(key)
    }

    fun pressedKeys(port: Int): Map<Int, Int> = pads.getOrNull(port)?.toMap().orEmpty()

    fun resetKeys() = pads.forEach { it.clear() }

    // ---- save states ----
    /** "<serial> (<crc>).<NN>.p2s" in [dir] (optionally inside a "<serial>" subfolder); null without a game. */
    fun slotFile(dir: File?, slot: Int, perSerialFolder: Boolean): File? {
        val s = serial.takeIf { running && it.isNotEmpty() } ?: return null
        val base = dir ?: return null
        val name = "$s ($crc).%02d.p2s".format(slot)
        return if (perSerialFolder) File(File(base, s), name) else File(base, name)
    }

    fun save(file: File?, slot: Int): Boolean {
        if (file == null || !running) return false
        return runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            ZipOutputStream(tmp.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry(VERSION_ENTRY))
                val id = ByteArray(36)
                for (i in 0..3) id[i] = (stateVersion shr (8 * i)).toByte()
                stateLabel.toByteArray(Charsets.US_ASCII).copyInto(id, 4, 0, minOf(31, stateLabel.length))
                zip.write(id)
                if (internalStructures) {
                    zip.putNextEntry(ZipEntry(DefaultStateLayout.ENTRY))
                    zip.write(DefaultStateLayout.build(serial, crc))
                }
                zip.putNextEntry(ZipEntry("StandIn.properties"))
                zip.write(
                    "serial=$serial\ncrc=$crc\nslot=$slot\ngame=${gamePath.orEmpty()}\nsavedAt=${System.currentTimeMillis()}\n"
                        .toByteArray()
                )
                zip.putNextEntry(ZipEntry(SCREENSHOT_ENTRY))
                zip.write(thumbnail((crc.toLong(16) xor (slot * 0x3F1F2FL)).toInt()))
                zip.closeEntry()
            }
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true); tmp.delete()
            }
            true
        }.getOrDefault(false)
    }

    /** Loads [file] when a VM runs and the file is a save whose version major passes [accepts]. */
    fun load(file: File?, accepts: (Int) -> Boolean): Boolean {
        if (file == null || !running || !file.isFile) return false
        val id = readEntry(file, VERSION_ENTRY) ?: return false
        if (id.size < 4) return false
        val major = (id[2].toInt() and 0xff) or ((id[3].toInt() and 0xff) shl 8)
        if (!accepts(major)) return false
        lastLoadedState = file.absolutePath
        return true
    }

    fun image(file: File?): ByteArray? = file?.takeIf { it.isFile }?.let { readEntry(it, SCREENSHOT_ENTRY) }

    companion object {
        const val VERSION_ENTRY = "PCSX2 Savestate Version.id"
        const val SCREENSHOT_ENTRY = "Screenshot.png"

        fun readEntry(file: File, name: String): ByteArray? = runCatching {
            ZipFile(file).use { z -> z.getEntry(name)?.let { e -> z.getInputStream(e).use { it.readBytes() } } }
        }.getOrNull()

        fun crc32Hex(text: String): String =
            "%08X".format(CRC32().apply { update(text.toByteArray()) }.value)

        /** Stable stand-in serial for a file that is not a readable PS2 ISO. */
        fun fallbackSerial(fileName: String): String =
            fileName.substringBeforeLast('.').uppercase().replace(Regex("[^A-Z0-9]+"), "_")
                .trim('_').take(24).ifEmpty { "UNKNOWN" }

        /** A 96x54 RGB PNG in one colour, encoded by hand so it is valid on any runtime. */
        fun thumbnail(rgb: Int, w: Int = 96, h: Int = 54): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(h) {
                raw.write(0)
                repeat(w) { raw.write(rgb shr 16 and 0xff); raw.write(rgb shr 8 and 0xff); raw.write(rgb and 0xff) }
            }
            val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val idat = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf))
            deflater.end()
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                data.writeInt(body.size)
                val t = type.toByteArray(Charsets.US_ASCII)
                data.write(t); data.write(body)
                data.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
            }
            val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }
            chunk("IHDR", ihdr.toByteArray())
            chunk("IDAT", idat.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
