package app.norvinia.ps2.emulation

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile

/**
 * The system language the PS2 BIOS shows (and that games read), kept in each BIOS's NVM file
 * (`<bios name>.nvm` beside the BIOS in `externalFilesDir/bios`). The OSD settings sit in the
 * NVM's second config block: byte 0 holds the old Japanese/English flag (bit 4), byte 1 the
 * language in its low five bits, byte 15 the block checksum.
 */
object BiosLanguageManager {
    private const val TAG = "BiosLanguage"
    private const val BIOS_DIR = "bios"
    private const val ENGLISH = 1

    /** Language ids as the BIOS numbers them, with their own names. */
    val availableLanguages: List<Pair<Int, String>> = listOf(
        0 to "日本語",
        1 to "English",
        2 to "Français",
        3 to "Español",
        4 to "Deutsch",
        5 to "Italiano",
        6 to "Nederlands",
        7 to "Português",
    )

    /** BIOS images (4 to 8 MB, not NVM/MEC companions) in the BIOS folder. */
    fun findBiosFiles(context: Context): List<File> {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, BIOS_DIR)
        return dir.listFiles()
            ?.filter {
                it.isFile && it.length() in (4L shl 20)..(8L shl 20) &&
                    it.extension.lowercase() !in setOf("nvm", "mec")
            }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    fun getNvmFileForBios(bios: File): File = File(bios.parentFile, bios.nameWithoutExtension + ".nvm")

    /** The language id stored in [nvm]; English when the file is missing or too short. */
    fun readLanguage(nvm: File): Int = runCatching {
        RandomAccessFile(nvm, "r").use { f ->
            val offset = config1Offset(biosForNvm(nvm)) + 1
            if (f.length() <= offset) return ENGLISH
            f.seek(offset.toLong())
            f.read() and 0x1F
        }
    }.getOrDefault(ENGLISH)

    /**
     * Writes [language] into the NVM of every BIOS that has one (the BIOS writes the NVM on its
     * first boot). True when at least one file was written.
     */
    fun setLanguageForAllBios(context: Context, language: Int): Boolean {
        var written = 0
        for (bios in findBiosFiles(context)) {
            val nvm = getNvmFileForBios(bios)
            if (!nvm.isFile) continue
            val ok = runCatching { writeLanguage(nvm, config1Offset(bios), language) }
                .onFailure { Log.w(TAG, "could not write ${nvm.name}", it) }
                .getOrDefault(false)
            if (ok) written++
        }
        return written > 0
    }

    private fun writeLanguage(nvm: File, blockOffset: Int, language: Int): Boolean {
        RandomAccessFile(nvm, "rw").use { f ->
            if (f.length() < blockOffset + 16) return false
            val block = ByteArray(16)
            f.seek(blockOffset.toLong())
            f.readFully(block)
            val checksumInUse = checksum(block) == block[15]
            block[1] = ((block[1].toInt() and 0xE0) or (language and 0x1F)).toByte()
            // The old flag knows only Japanese (0) and English (1).
            block[0] = ((block[0].toInt() and 0xEF) or (if (language == 0) 0 else 0x10)).toByte()
            if (checksumInUse) block[15] = checksum(block)
            f.seek(blockOffset.toLong())
            f.write(block)
        }
        return true
    }

    private fun checksum(block: ByteArray): Byte {
        var sum = 0
        for (i in 0 until 15) sum += block[i].toInt() and 0xFF
        return sum.toByte()
    }

    private fun biosForNvm(nvm: File): File? =
        nvm.parentFile?.listFiles()?.firstOrNull {
            it.isFile && it.nameWithoutExtension == nvm.nameWithoutExtension && it.extension.lowercase() != "nvm"
        }

    /** Offset of the second config block: 0x270 from BIOS v1.70 on, 0x280 before. */
    private fun config1Offset(bios: File?): Int {
        val version = bios?.let { runCatching { romVersion(it) }.getOrNull() } ?: return 0x270
        return if (version >= 0x170) 0x270 else 0x280
    }

    /**
     * The BIOS version from its ROMVER file ("0170..." is v1.70 = 0x170), found through the ROM
     * directory: 16-byte entries (name[10], ext size u16, size u32) starting with "RESET", each
     * file placed after the previous one on a 16-byte boundary.
     */
    private fun romVersion(bios: File): Int? {
        val head = ByteArray(minOf(bios.length(), 64L * 1024).toInt())
        RandomAccessFile(bios, "r").use { it.readFully(head) }
        var dir = -1
        var i = 0
        while (i + 16 <= head.size) {
            if (String(head, i, 5, Charsets.US_ASCII) == "RESET" && head[i + 5].toInt() == 0) { dir = i; break }
            i += 16
        }
        if (dir < 0) return null
        var fileOffset = 0L
        var entry = dir
        while (entry + 16 <= head.size) {
            val name = String(head, entry, 10, Charsets.US_ASCII).trimEnd('\u0000')
            if (name.isEmpty()) return null
            val size = (head[entry + 12].toLong() and 0xFF) or ((head[entry + 13].toLong() and 0xFF) shl 8) or
                ((head[entry + 14].toLong() and 0xFF) shl 16) or ((head[entry + 15].toLong() and 0xFF) shl 24)
            if (name == "ROMVER") {
                val text = ByteArray(4)
                RandomAccessFile(bios, "r").use { it.seek(fileOffset); it.readFully(text) }
                val digits = String(text, Charsets.US_ASCII)
                val major = digits.substring(0, 2).toIntOrNull() ?: return null
                val minor = digits.substring(2, 4).toIntOrNull() ?: return null
                return (major shl 8) or (minor / 10 shl 4) or (minor % 10)
            }
            fileOffset += (size + 15) and 15L.inv()
            entry += 16
        }
        return null
    }
}
