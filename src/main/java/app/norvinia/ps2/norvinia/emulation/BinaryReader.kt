package app.norvinia.ps2.norvinia.emulation

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads little-endian values from a save-state section in order. Reading past the end throws
 * (java.nio.BufferUnderflowException), which [SaveStateConverter.convert] reports as an error.
 */
class BinaryReader(private val data: ByteArray) {
    private val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun readBytes(n: Int): ByteArray = ByteArray(n).also { buf.get(it) }
    fun readInt(): Int = buf.int
    fun readByte(): Byte = buf.get()
    fun readShort(): Short = buf.short
    fun readLong(): Long = buf.long

    /** Everything from the current position to the end. */
    fun readRemaining(): ByteArray = readBytes(buf.remaining())

    fun getPosition(): Int = buf.position()
    fun getData(): ByteArray = data
}
