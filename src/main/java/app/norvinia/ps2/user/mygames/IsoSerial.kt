package app.norvinia.ps2.user.mygames

import java.io.File
import java.io.RandomAccessFile
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Reads a PlayStation 2 disc's product serial (e.g. `SLUS-02194`) straight
 * out of an ISO filesystem: the ISO 9660 primary volume descriptor gives the
 * root directory record, SYSTEM.CNF inside it carries a
 * `BOOT2 = cdrom0:\SLUS_021.94;1` line, and the serial is that name with the
 * separator normalised to `-` and the dot removed.
 *
 * Only plain ISO 9660 is parsed. Any structural oddity returns null.
 */
internal object IsoSerial {

    private const val SECTOR = 2048
    private val BOOT = Regex(
        """BOOT2?\s*=\s*cdrom0?:\\?([A-Z]{4})[_-](\d{3})\.(\d{2})""",
        RegexOption.IGNORE_CASE,
    )

    fun read(iso: File): String? = try {
        RandomAccessFile(iso, "r").use { raf ->
            val pvd = sectors(raf, 16, 1)
            // The primary volume descriptor sits at sector 16 with type 1 and "CD001".
            if (pvd[0].toInt() != 1 || String(pvd, 1, 5, Charsets.US_ASCII) != "CD001")
                return@use null

            // The root directory record starts at PVD byte 156; its extent LBA is at +2 and its
            // length at +10.
            val rootLba = le32(pvd, 156 + 2)
            // Clamped to 1–64 sectors, which caps the buffer at 128 KiB; a partial sector is
            // dropped, so 3000 reads one.
            val rootLen = le32(pvd, 156 + 10).coerceIn(SECTOR, 64 * SECTOR)
            val dir = sectors(raf, rootLba, rootLen / SECTOR)

            var offset = 0
            while (offset < dir.size) {
                val recLen = dir[offset].toInt() and 0xFF
                if (recLen == 0) {
                    // Records don't span sectors: skip to the next boundary.
                    offset = (offset / SECTOR + 1) * SECTOR
                    continue
                }
                val nameLen = dir[offset + 32].toInt() and 0xFF
                val name = String(dir, offset + 33, nameLen, Charsets.US_ASCII)
                // startsWith because names usually carry a ";1" version suffix.
                if (name.startsWith("SYSTEM.CNF", ignoreCase = true)) {
                    val lba = le32(dir, offset + 2)
                    // Only the file's first sector is read.
                    val dataLen = le32(dir, offset + 10).coerceIn(0, SECTOR)
                    val cnf = String(sectors(raf, lba, 1), 0, dataLen, Charsets.US_ASCII)
                    val m = BOOT.find(cnf) ?: return@use null
                    // "SLUS_021.94" becomes "SLUS-02194".
                    return@use "${m.groupValues[1].uppercase()}-${m.groupValues[2]}${m.groupValues[3]}"
                }
                offset += recLen
            }
            null
        }
    } catch (e: Exception) {
        // Reads past the end of the file, out-of-range offsets and I/O errors all end here.
        null
    }

    private fun sectors(raf: RandomAccessFile, lba: Int, count: Int): ByteArray {
        val buf = ByteArray(count * SECTOR)
        // Widened to Long so offsets past 2 GiB don't overflow.
        raf.seek(lba.toLong() * SECTOR)
        raf.readFully(buf)
        return buf
    }

    /** Both-endian field → little half. */
    private fun le32(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or
            ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or
            ((b[o + 3].toInt() and 0xFF) shl 24)
}
