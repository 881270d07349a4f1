package app.norvinia.ps2.emulation

import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Inflater

/**
 * Reads single entries of a save-state container (`.p2s`, a zip) by walking its central directory
 * itself: the advanced engine stores entries with zstd (method 93), which java.util.zip refuses to
 * open at all, so the entry list and each entry's method must be read by hand.
 */
object SaveStateZip {

    private const val EOCD_SIG = 0x06054b50
    private const val CEN_SIG = 0x02014b50
    private const val LOC_SIG = 0x04034b50
    private const val METHOD_STORED = 0
    private const val METHOD_DEFLATED = 8

    private class Entry(val method: Int, val compressedSize: Long, val size: Long, val localOffset: Long)

    /**
     * The bytes of [entry], or null when the file is not a readable zip, the entry is missing or
     * larger than [maxBytes], or its method is neither stored nor deflated.
     */
    fun read(file: File, entry: String, maxBytes: Int = 16 * 1024 * 1024): ByteArray? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val e = find(raf, entry) ?: return null
            if (e.size > maxBytes || e.compressedSize > Int.MAX_VALUE) return null
            raf.seek(e.localOffset)
            if (raf.readIntLE() != LOC_SIG) return null
            raf.seek(e.localOffset + 26)
            val nameLen = raf.readShortLE()
            val extraLen = raf.readShortLE()
            raf.seek(e.localOffset + 30 + nameLen + extraLen)
            val raw = ByteArray(e.compressedSize.toInt()).also { raf.readFully(it) }
            when (e.method) {
                METHOD_STORED -> raw
                METHOD_DEFLATED -> inflate(raw, e.size.toInt())
                else -> null
            }
        }
    }.getOrNull()

    /** The compression method id of [entry] (0 stored, 8 deflated, 93 zstd, ...), or null. */
    fun method(file: File, entry: String): Int? = runCatching {
        RandomAccessFile(file, "r").use { find(it, entry)?.method }
    }.getOrNull()

    private fun inflate(raw: ByteArray, size: Int): ByteArray? {
        val inflater = Inflater(true)
        return try {
            inflater.setInput(raw)
            val out = ByteArray(size)
            var n = 0
            while (n < size && !inflater.finished()) {
                val read = inflater.inflate(out, n, size - n)
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                n += read
            }
            if (n == size) out else null
        } finally {
            inflater.end()
        }
    }

    /** Looks [name] up in the central directory found through the end-of-directory record. */
    private fun find(raf: RandomAccessFile, name: String): Entry? {
        val length = raf.length()
        // The end record is 22 bytes plus a comment of at most 65535 bytes.
        val tailLen = minOf(length, 22L + 65535L).toInt()
        val tail = ByteArray(tailLen)
        raf.seek(length - tailLen)
        raf.readFully(tail)
        var eocd = -1
        for (i in tailLen - 22 downTo 0) {
            if (tail.intLE(i) == EOCD_SIG) { eocd = i; break }
        }
        if (eocd < 0) return null
        val count = tail.shortLE(eocd + 10)
        val cdOffset = tail.intLE(eocd + 16).toLong() and 0xffffffffL
        val wanted = name.toByteArray(Charsets.UTF_8)
        var pos = cdOffset
        repeat(count) {
            raf.seek(pos)
            val header = ByteArray(46).also { raf.readFully(it) }
            if (header.intLE(0) != CEN_SIG) return null
            val nameLen = header.shortLE(28)
            val extraLen = header.shortLE(30)
            val commentLen = header.shortLE(32)
            val entryName = ByteArray(nameLen).also { raf.readFully(it) }
            if (entryName.contentEquals(wanted)) {
                return Entry(
                    method = header.shortLE(10),
                    compressedSize = header.intLE(20).toLong() and 0xffffffffL,
                    size = header.intLE(24).toLong() and 0xffffffffL,
                    localOffset = header.intLE(42).toLong() and 0xffffffffL,
                )
            }
            pos += 46L + nameLen + extraLen + commentLen
        }
        return null
    }

    private fun ByteArray.intLE(i: Int): Int =
        (this[i].toInt() and 0xff) or ((this[i + 1].toInt() and 0xff) shl 8) or
            ((this[i + 2].toInt() and 0xff) shl 16) or ((this[i + 3].toInt() and 0xff) shl 24)

    private fun ByteArray.shortLE(i: Int): Int = (this[i].toInt() and 0xff) or ((this[i + 1].toInt() and 0xff) shl 8)

    private fun RandomAccessFile.readIntLE(): Int = ByteArray(4).also { readFully(it) }.intLE(0)

    private fun RandomAccessFile.readShortLE(): Int = ByteArray(2).also { readFully(it) }.shortLE(0)
}
