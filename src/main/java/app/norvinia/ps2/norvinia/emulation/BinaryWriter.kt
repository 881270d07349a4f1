package app.norvinia.ps2.norvinia.emulation

import java.io.ByteArrayOutputStream

/** Builds a save-state section from little-endian values, in order. */
class BinaryWriter {
    private val out = ByteArrayOutputStream()

    fun writeBytes(b: ByteArray) = out.write(b)
    fun writeByte(v: Byte) = out.write(v.toInt())
    fun writeShort(v: Short) = writeLE(v.toLong(), 2)
    fun writeInt(v: Int) = writeLE(v.toLong(), 4)
    fun writeLong(v: Long) = writeLE(v, 8)

    /** A section tag: the name in UTF-8, zero-padded (or cut) to 32 bytes. */
    fun writeTag(name: String) {
        val tag = ByteArray(32)
        val src = name.toByteArray(Charsets.UTF_8)
        src.copyInto(tag, 0, 0, minOf(src.size, tag.size))
        out.write(tag)
    }

    fun toByteArray(): ByteArray = out.toByteArray()

    private fun writeLE(v: Long, bytes: Int) {
        for (i in 0 until bytes) out.write((v shr (8 * i)).toInt() and 0xff)
    }
}
