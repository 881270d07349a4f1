// Part of the emulator-core stand-ins (see StandInCore.kt); stands in for no outside class. Builds
// the "PCSX2 Internal Structures.dat" entry of a default-engine save state: the sections, tags and
// sizes the app's SaveStateConverter reads, zero-filled except the disc serial, the ELF CRC and
// the counters (numbered 1..14 in file order: 12 in "Cycles", then the two after the IOP
// counters), so a conversion can be checked.
package standin.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object DefaultStateLayout {
    const val ENTRY = "PCSX2 Internal Structures.dat"

    fun build(serial: String, crcHex: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun zeros(n: Int) = out.write(ByteArray(n))
        fun int(v: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        fun tag(name: String) = out.write(name.toByteArray().copyOf(32))

        tag("BIOS"); zeros(4); out.write("Stand-in BIOS".toByteArray().copyOf(256))
        tag("cpuRegs"); zeros(976 + 4 + 4)
        zeros(536 + 128 + 128 + 4) // psxRegs
        zeros(264 + 48 * 48)       // fpuRegs, tlb
        out.write(byteArrayOf(0, 0, 1, 0)) // AllowParams1/2, GameStarted, GameLoading
        int(crcHex.toLong(16).toInt())
        out.write(serial.toByteArray().copyOf(256))
        tag("Cycles"); for (i in 1..12) int(i)
        tag("EE-Subsystems"); zeros(112 + 12 + 12 + 4 + 4 + 40 + 4 + 1 + 4 + 0x2000 + 4)
        tag("vuMicroRegs"); zeros(1466 + 1510)
        for (t in listOf("VIF0dma", "VIF1dma", "SIFdma", "IPU", "IPUdma", "Gif Unit", "GIFdma", "SPRdma", "MTVU", "IOP-Subsystems")) {
            tag(t); zeros(16)
        }
        tag("iopCounters"); zeros(8 * 40); int(13); int(14); zeros(2)
        tag("sio"); zeros(536 + 128)
        tag("sio2"); zeros(172)
        tag("cdrom"); zeros(16)
        tag("cdvd"); zeros(16)
        tag("deci2"); zeros(16)
        return out.toByteArray()
    }
}
