/*
 * Converts an emulator save-state ZIP whose internal-structures entry uses one binary layout into
 * a ZIP whose internal-structures entry uses another layout. convert creates a fresh instance and
 * calls doConvert. doConvert reads the input entry, parseAppFormat splits it into ParsedAppState
 * plus a few instance fields, and writeArmsx2Format re-emits those pieces in a new order with
 * zero-filled padding blocks and regenerated tags. The result is zipped into a temporary file
 * together with copied memory entries and a new version entry, then moved over the output. The
 * instance fields carry values from one parsed section to a different written section, so parsing
 * must run before writing. The debug helpers only log.
 */
package app.norvinia.ps2.norvinia.emulation

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Holds per-conversion scratch state in its private fields, so the companion's convert creates a
 * new instance for each call instead of sharing one.
 */
class SaveStateConverter {

    /**
     * Exposes the public entry points (format check, debug logging and convert) without needing an
     * instance.
     */
    companion object {
        private const val TAG = "SaveStateConverter"

        /**
         * Names the ZIP entry that holds the tagged binary blob that gets parsed and rewritten;
         * every other copied entry passes through byte for byte.
         */
        private const val INTERNAL_STRUCTURES = "PCSX2 Internal Structures.dat"
        private const val VERSION_ENTRY = "PCSX2 Savestate Version.id"
        /**
         * Each section tag is the UTF-8 name zero-padded to 32 bytes. Names longer than 32 bytes
         * are truncated to fit.
         */
        private const val TAG_SIZE = 32

        private const val APP_VERSION: Long = 0x9A280000L
        private const val ARMSX2_VERSION: Long = 0x9A540000L

        /**
         * Entries copied unchanged into the output archive, in this order. An entry missing from
         * the input is skipped rather than treated as an error.
         */
        private val COPY_FILES = listOf(
            "eeMemory.bin", "iopMemory.bin", "eeHwRegs.bin", "iopHwRegs.bin",
            "Scratchpad.bin", "vu0Memory.bin", "vu1Memory.bin",
            "vu0MicroMem.bin", "vu1MicroMem.bin", "SPU2.bin",
            "PAD.bin", "GS.bin", "Screenshot.png"
        )

        /**
         * Quick heuristic used before converting: true only if the archive opens, contains the
         * internal-structures entry, and that entry is at least 296 bytes long. No tag is checked
         * here. Any exception, such as a non-ZIP file, yields false.
         */
        fun isAppFormat(p2sFile: File): Boolean {
            return try {
                ZipFile(p2sFile).use { zf ->
                    val entry = zf.getEntry(INTERNAL_STRUCTURES) ?: return false
                    val data = zf.getInputStream(entry).use { it.readBytes() }
                    data.size >= 296
                }
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Logs every file and directory under the app's external files directory with paths
         * relative to it. getExternalFilesDir can return null when shared storage is unavailable,
         * which lands in the "does not exist" branch.
         */
        fun debugListSaveStates(context: Context) {
            val baseDir = context.getExternalFilesDir(null)
            Log.i(TAG, "=== DEBUG: App External Files Directory ===")
            Log.i(TAG, "Base dir: ${baseDir?.absolutePath}")
            if (baseDir != null && baseDir.exists()) {
                val allFiles = baseDir.walkTopDown()
                for (f in allFiles) {
                    val rel = f.relativeTo(baseDir).path
                    if (f.isDirectory) {
                        Log.i(TAG, "  [DIR]  $rel/")
                    } else {
                        Log.i(TAG, "  [FILE] $rel (${f.length()} bytes)")
                    }
                }
            } else {
                Log.i(TAG, "Base dir does not exist!")
            }
        }

        fun debugAnalyzeP2s(file: File) {
            try {
                ZipFile(file).use { zf ->
                    val entry = zf.getEntry(INTERNAL_STRUCTURES)
                    if (entry == null) {
                        Log.i(TAG, "  No PCSX2 Internal Structures.dat found in ZIP")
                        return
                    }
                    val data = zf.getInputStream(entry).use { it.readBytes() }
                    Log.i(TAG, "  Internal structures size: ${data.size} bytes")

                    val tags = listOf("BIOS", "cpuRegs", "Cycles", "EE-Subsystems",
                        "vuMicroRegs", "VIF0dma", "VIF1dma", "SIFdma", "IPU",
                        "IPUdma", "Gif Unit", "GIFdma", "SPRdma", "MTVU",
                        "IOP-Subsystems", "iopCounters", "sio", "sio2",
                        "cdrom", "cdvd", "deci2", "InputRecording")

                    for (tag in tags) {
                        val tagBytes = ByteArray(TAG_SIZE)
                        val srcB = tag.toByteArray(Charsets.UTF_8)
                        // Builds the same zero-padded 32-byte pattern that findTagOffset and
                        // readUntilTag use, so a hit means the full padded tag matched, not just a
                        // prefix.
                        System.arraycopy(srcB, 0, tagBytes, 0, srcB.size.coerceAtMost(TAG_SIZE))
                        var found = -1
                        for (i in 0 until data.size - TAG_SIZE) {
                            if (matchesTagAt(data, i, tagBytes)) {
                                found = i
                                break
                            }
                        }
                        if (found >= 0) {
                            Log.i(TAG, "  Tag \"$tag\" at offset $found")
                        } else {
                            Log.i(TAG, "  Tag \"$tag\" NOT FOUND")
                        }
                    }

                    // Offsets are first occurrences. A tag name that also appears earlier inside
                    // data would give a misleading size here.
                    val biosTagOff = findTagOffset(data, "BIOS")
                    val cpuTagOff = findTagOffset(data, "cpuRegs")
                    val cyclesTagOff = findTagOffset(data, "Cycles")
                    if (biosTagOff >= 0 && cpuTagOff >= 0) {
                        // This difference includes the 32-byte BIOS tag itself. The cpuRegs figure
                        // below subtracts its tag. For example, BIOS at 0 and cpuRegs at 292 logs
                        // 292.
                        Log.i(TAG, "  BIOS section size: ${cpuTagOff - biosTagOff} bytes (BIOS tag at $biosTagOff, cpuRegs tag at $cpuTagOff)")
                    }
                    if (cpuTagOff >= 0 && cyclesTagOff >= 0) {
                        // Payload length between the end of the cpuRegs tag and the start of the
                        // Cycles tag. For example, cpuRegs at 292 and Cycles at 4936 gives 4936 -
                        // 292 - 32 = 4612.
                        val dataSize = cyclesTagOff - cpuTagOff - TAG_SIZE
                        Log.i(TAG, "  cpuRegs section size: $dataSize bytes (between cpuRegs tag end and Cycles tag)")
                        Log.i(TAG, "  Expected: cpuRegs(984) + psxRegs(796) + fpuRegs(264) + tlb(2304) + AllowParams(2) + GameStarted(1) + GameLoading(1) + ElfCRC(4) + DiscSerial(256) = 4612")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "  Debug analysis failed: ${e.message}")
            }
        }

        /**
         * Linear scan from offset 0 comparing a full 32-byte padded pattern at each position.
         * Returns the first matching offset, or -1 when there is none.
         */
        private fun findTagOffset(data: ByteArray, tagName: String): Int {
            val tagBytes = ByteArray(TAG_SIZE)
            val srcB = tagName.toByteArray(Charsets.UTF_8)
            System.arraycopy(srcB, 0, tagBytes, 0, srcB.size.coerceAtMost(TAG_SIZE))
            for (i in 0 until data.size - TAG_SIZE) {
                if (matchesTagAt(data, i, tagBytes)) return i
            }
            return -1
        }

        /**
         * Caller must guarantee offset + tagBytes.size is within data, which the callers' loop
         * bounds ensure.
         */
        private fun matchesTagAt(data: ByteArray, offset: Int, tagBytes: ByteArray): Boolean {
            for (j in tagBytes.indices) {
                if (data[offset + j] != tagBytes[j]) return false
            }
            return true
        }

        /**
         * Every exception from opening, parsing or writing is turned into an Error carrying the
         * exception message, so callers only ever see a ConversionResult.
         */
        fun convert(inputFile: File, outputFile: File): ConversionResult {
            return try {
                val converter = SaveStateConverter()
                converter.doConvert(inputFile, outputFile)
            } catch (e: Exception) {
                Log.e(TAG, "Conversion failed", e)
                ConversionResult.Error("Conversion failed: ${e.message}")
            }
        }
    }

    /**
     * Success carries nothing. Error carries a human-readable reason taken from a validation
     * message or an exception.
     */
    sealed class ConversionResult {
        object Success : ConversionResult()
        data class Error(val message: String) : ConversionResult()
    }

    /**
     * Parses the whole input blob into memory, builds the full output blob, and only then starts
     * writing the archive. A parse failure therefore returns an Error before any file is created.
     */
    private fun doConvert(inputFile: File, outputFile: File): ConversionResult {
        ZipFile(inputFile).use { zf ->
            val icEntry = zf.getEntry(INTERNAL_STRUCTURES)
                ?: return ConversionResult.Error("Missing PCSX2 Internal Structures.dat in save state")
            val icData = zf.getInputStream(icEntry).use { it.readBytes() }

            // parseAppFormat also fills this instance's private fields, which writeArmsx2Format
            // reads next. The two calls must stay in this order on the same instance.
            val parsed = parseAppFormat(BinaryReader(icData))
                ?: return ConversionResult.Error("Failed to parse app save state format")

            val icW = BinaryWriter()
            writeArmsx2Format(icW, parsed)

            // Writing to a sibling ".tmp" file first means a failure part-way leaves any existing
            // output file untouched until the swap below.
            val tmpFile = File(outputFile.parent, outputFile.name + ".tmp")
            try {
                ZipOutputStream(FileOutputStream(tmpFile)).use { zos ->
                    for (name in COPY_FILES) {
                        // Only names listed in COPY_FILES are carried over. Any other entry in the
                        // input archive is dropped, and the old version and internal-structures
                        // entries are replaced by fresh ones.
                        val entry = zf.getEntry(name) ?: continue
                        zos.putNextEntry(ZipEntry(name))
                        zf.getInputStream(entry).use { it.copyTo(zos) }
                        zos.closeEntry()
                    }

                    zos.putNextEntry(ZipEntry(VERSION_ENTRY))
                    val vw = BinaryWriter()
                    // The new version entry records ARMSX2_VERSION as a 32-bit value, regardless
                    // of what version the input declared.
                    vw.writeInt(ARMSX2_VERSION.toInt())
                    // Version entry: 32-bit version followed by a null-terminated 32-byte label
                    val tagBytes = ByteArray(32)
                    val tagSrc = "Converted".toByteArray(Charsets.UTF_8)
                    // Copies at most 31 bytes so the 32-byte label always ends in at least one
                    // zero byte. "Converted" is 9 bytes, leaving 23 zeros.
                    System.arraycopy(tagSrc, 0, tagBytes, 0, tagSrc.size.coerceAtMost(31))
                    vw.writeBytes(tagBytes)
                    zos.write(vw.toByteArray())
                    zos.closeEntry()

                    zos.putNextEntry(ZipEntry(INTERNAL_STRUCTURES))
                    zos.write(icW.toByteArray())
                    zos.closeEntry()
                }

                // Replaces the output: delete, then rename. If rename fails, for example across
                // file systems, it falls back to a byte copy and removes the temp file.
                if (outputFile.exists()) outputFile.delete()
                if (!tmpFile.renameTo(outputFile)) {
                    tmpFile.copyTo(outputFile, overwrite = true)
                    tmpFile.delete()
                }

                Log.i(TAG, "Conversion successful: ${inputFile.name} → ${outputFile.name}")
                return ConversionResult.Success
            } catch (e: Exception) {
                tmpFile.delete()
                throw e
            }
        }
    }

    /**
     * Reads the blob strictly in sequence. Fixed-size fields use hard-coded byte counts, and
     * variable sections are cut at the next expected tag. Only the BIOS, cpuRegs, Cycles,
     * EE-Subsystems, vuMicroRegs and sio tags are validated; a mismatch logs and returns null.
     * Some values go to instance fields rather than p because the writer emits them in a different
     * section.
     */
    private fun parseAppFormat(r: BinaryReader): ParsedAppState? {
        val p = ParsedAppState()

        p.biosTag = r.readBytes(TAG_SIZE)
        if (!verifyTag(p.biosTag, "BIOS")) return logError("Invalid BIOS tag")
        p.biosCheck = r.readBytes(4)
        p.biosDesc = r.readBytes(256)

        p.cpuRegsTag = r.readBytes(TAG_SIZE)
        if (!verifyTag(p.cpuRegsTag, "cpuRegs")) return logError("Invalid cpuRegs tag")

        // 968 + 8 = 976 bytes kept as one opaque block and written back unchanged.
        p.cpuRegsCommon = r.readBytes(968 + 8)

        p.cpuRegsNextEventCycle = r.readInt()
        p.cpuRegsPcWriteback = r.readInt()

        // Reads bytes 960..963 of the 976-byte block as a little-endian int. The block itself
        // stays unmodified; this value is written again later as a separate field.
        cpuRegsCycle = ByteBuffer.wrap(p.cpuRegsCommon, 960, 4)
            .order(ByteOrder.LITTLE_ENDIAN).int

        // 264 + 256 + 4 * 4 = 536 bytes copied as one opaque block.
        p.psxRegsCommon = r.readBytes(264 + 256 + 4 + 4 + 4 + 4)
        p.psxRegsSCycle = r.readBytes(128)
        p.psxRegsECycle = r.readBytes(128)
        p.psxRegsPcWriteback = r.readInt()
        p.fpuRegs = r.readBytes(readFpuRegsSize(r))
        // 48 * 48 = 2304 bytes. The writer keeps only 16 bytes of each 48-byte slice.
        p.tlbRaw = r.readBytes(48 * 48)

        p.allowParams1 = r.readByte()
        p.allowParams2 = r.readByte()
        p.gameStarted = r.readByte()
        p.gameLoading = r.readByte()
        // elfCRC is stored on the instance because the writer emits it inside the BIOS section,
        // before the cpuRegs tag.
        elfCRC = r.readInt()

        // Prefer a serial of the form ABCD-12345, else the first 10 characters
        val discSerialRaw = r.readBytes(256)
        // Decodes the 256-byte field, cuts at the first NUL and trims spaces.
        val discSerialStr = String(discSerialRaw, Charsets.UTF_8).substringBefore('\u0000').trim()
        val serialRegex = Regex("[A-Z]{4}-\\d{5}")
        // Example: "ABCD-12345" yields "ABCD-12345". A string with no match such as
        // "XY_0012345678" falls back to "XY_0012345". An empty field gives "", which later
        // produces an empty ELF path.
        discSerial = serialRegex.find(discSerialStr)?.value ?: discSerialStr.take(10)

        p.cyclesTag = r.readBytes(TAG_SIZE)
        if (!verifyTag(p.cyclesTag, "Cycles")) return logError("Invalid Cycles tag")

        p.eesCycle = r.readInt()
        p.eeoCycle = r.readInt()
        // These Cycles-section values go to instance fields because the writer moves them into the
        // cpuRegs section; only six of the twelve ints are written back under the Cycles tag.
        iopCycleEE = r.readInt()
        iopBreak = r.readInt()
        iopNextEventCycle = r.readInt()
        lastCOP0Cycle = r.readInt()
        lastPERFCycle[0] = r.readInt()
        lastPERFCycle[1] = r.readInt()
        p.nextCounter = r.readInt()
        p.nextsCounter = r.readInt()
        p.psxNextsCounter = r.readInt()
        p.psxNextCounter = r.readInt()

        p.eeSubsystemsTag = r.readBytes(TAG_SIZE)
        if (!verifyTag(p.eeSubsystemsTag, "EE-Subsystems")) return logError("Invalid EE-Subsystems tag")

        p.eeCounters = r.readBytes(112)
        p.hsyncCounter = r.readBytes(12)
        p.vsyncCounter = r.readBytes(12)
        p.rcntNextCounter = r.readInt()
        p.rcntNextsCounter = r.readInt()
        p.vSyncInfo = r.readBytes(40)
        p.gsVideoMode = r.readInt()
        p.gsIsInterlaced = r.readByte()
        p.gates = r.readInt()
        // 0x2000 = 8192 bytes read as one block.
        p.gsMem = r.readBytes(0x2000)
        p.gsVideoMode2 = r.readInt()

        p.vuMicroTag = r.readBytes(TAG_SIZE)
        if (!verifyTag(p.vuMicroTag, "vuMicroRegs")) return logError("Invalid vuMicroRegs tag")

        p.vuState = parseVuState(r)
        // Everything from the end of the VU blocks up to the VIF0dma tag is kept as one opaque
        // block and copied verbatim.
        p.vuJitAndFollowing = readUntilTag(r, "VIF0dma")

        // From here the tags are read without validation, since each readUntilTag call has just
        // stopped at the expected tag, or at end of data if it was absent.
        p.vif0Tag = r.readBytes(TAG_SIZE)
        p.vif0Data = readUntilTag(r, "VIF1dma")
        p.vif1Tag = r.readBytes(TAG_SIZE)
        p.vif1Data = readUntilTag(r, "SIFdma")
        p.sifTag = r.readBytes(TAG_SIZE)
        p.sifData = readUntilTag(r, "IPU")
        p.ipuTag = r.readBytes(TAG_SIZE)
        p.ipuData = readUntilTag(r, "IPUdma")
        p.ipuDmaTag = r.readBytes(TAG_SIZE)
        p.ipuDmaData = readUntilTag(r, "Gif Unit")
        p.gifTag = r.readBytes(TAG_SIZE)
        p.gifData = readUntilTag(r, "GIFdma")
        p.gifDmaTag = r.readBytes(TAG_SIZE)
        p.gifDmaData = readUntilTag(r, "SPRdma")
        p.sprTag = r.readBytes(TAG_SIZE)
        p.sprData = readUntilTag(r, "MTVU")
        p.mtvuTag = r.readBytes(TAG_SIZE)
        p.mtvuData = readUntilTag(r, "IOP-Subsystems")
        p.iopSubsystemsTag = r.readBytes(TAG_SIZE)

        // The IOP-Subsystems payload is cut at the iopCounters tag and written back unchanged.
        p.iopSifData = readUntilTag(r, "iopCounters")
        p.iopCountersTag = r.readBytes(TAG_SIZE)

        // Eight 40-byte counter records, 320 bytes, which writePsxCounters later reshapes field by
        // field.
        p.psxCountersRaw = r.readBytes(8 * 40)
        p.psxNextCounter2 = r.readInt()
        p.psxNextsCounter2 = r.readInt()
        p.psxVblankGate = r.readByte()
        p.psxHblankGate = r.readByte()

        p.sioTag = r.readBytes(TAG_SIZE)
        if (!verifyTag(p.sioTag, "sio")) return logError("Invalid sio tag")
        p.sioData = readUntilTag(r, "sio2")

        p.sio2Tag = r.readBytes(TAG_SIZE)
        p.sio2Data = readUntilTag(r, "cdrom")

        p.cdrTag = r.readBytes(TAG_SIZE)
        p.cdrData = readUntilTag(r, "cdvd")

        p.cdvdTag = r.readBytes(TAG_SIZE)
        p.cdvdData = readUntilTag(r, "deci2")

        // The deci2 tag is read without validation before the rest of the blob is split.
        p.deci2Tag = r.readBytes(TAG_SIZE)
        // The optional InputRecording section follows the deci2 data
        val remaining = r.readRemaining()
        val inpTagRaw = ByteArray(TAG_SIZE)
        val inpSrc = "InputRecording".toByteArray(Charsets.UTF_8)
        System.arraycopy(inpSrc, 0, inpTagRaw, 0, inpSrc.size.coerceAtMost(TAG_SIZE))
        var inpTagIdx = -1
        // Searches only within the bytes after the deci2 tag. The first full 32-byte match splits
        // them into deci2 data, the tag and its payload. With no match, all remaining bytes count
        // as deci2 data.
        for (i in 0 until remaining.size - TAG_SIZE) {
            var match = true
            for (j in 0 until TAG_SIZE) {
                if (remaining[i + j] != inpTagRaw[j]) { match = false; break }
            }
            if (match) { inpTagIdx = i; break }
        }
        if (inpTagIdx >= 0) {
            p.deci2Data = remaining.copyOfRange(0, inpTagIdx)
            p.inputRecTag = remaining.copyOfRange(inpTagIdx, inpTagIdx + TAG_SIZE)
            p.inputRecData = remaining.copyOfRange(inpTagIdx + TAG_SIZE, remaining.size)
        } else {
            p.deci2Data = remaining
            p.inputRecTag = byteArrayOf()
            p.inputRecData = byteArrayOf()
        }

        return p
    }

    /**
     * Emits the converted blob. Tags are regenerated through writeTag rather than copying the
     * parsed tag bytes. Several fields move between sections, some are reordered, some are dropped
     * (gameStarted, gameLoading, gates and most of the TLB), and zero-filled blocks are inserted.
     * Reads instance fields set by parseAppFormat, so it must only run after a successful parse.
     */
    private fun writeArmsx2Format(w: BinaryWriter, p: ParsedAppState) {
        w.writeBytes(p.biosTag)
        w.writeBytes(p.biosCheck)
        w.writeBytes(p.biosDesc)
        // The BIOS section gains the CRC, a length-prefixed ELF path and a trailing 1 byte, none
        // of which appear in the input BIOS section.
        w.writeInt(elfCRC)

        // Derived from discSerial. For example, "ABCD-12345" becomes "cdrom0:\ABCD_123.45;1".
        val elfPath = buildElfPathFromSerial(discSerial)
        Log.i(TAG, "vmFreeze: crc=0x${Integer.toHexString(elfCRC)}, elfPath=$elfPath, serial=$discSerial")

        val elfPathBytes = elfPath.toByteArray(Charsets.UTF_8)
        // Length prefix is the UTF-8 byte count, with no terminator after the string. An empty
        // serial writes length 0 and no bytes.
        w.writeInt(elfPathBytes.size)
        w.writeBytes(elfPathBytes)

        w.writeByte(1)

        w.writeTag("cpuRegs")
        w.writeBytes(p.cpuRegsCommon)
        // Two zero ints are inserted after the 976-byte block, and the next two ints are written
        // in the reverse order from how they were read.
        w.writeInt(0)
        w.writeInt(0)
        w.writeInt(p.cpuRegsPcWriteback)
        w.writeInt(p.cpuRegsNextEventCycle)
        // Completes the cpuRegs section with the cycle value copied out of cpuRegsCommon and three
        // values parsed from the input's Cycles section.
        w.writeInt(cpuRegsCycle)
        w.writeInt(lastCOP0Cycle)
        w.writeInt(lastPERFCycle[0])
        w.writeInt(lastPERFCycle[1])

        w.writeBytes(p.psxRegsCommon)
        w.writeInt(p.psxRegsPcWriteback)
        // The IOP values parsed from the Cycles section are placed here, followed by one zero int,
        // before the two 128-byte blocks.
        w.writeInt(iopNextEventCycle)
        w.writeInt(iopBreak)
        w.writeInt(iopCycleEE)
        w.writeInt(0)
        w.writeBytes(p.psxRegsSCycle)
        w.writeBytes(p.psxRegsECycle)

        w.writeBytes(p.fpuRegs)

        // Only the first 16 bytes of each 48-byte TLB entry are kept
        for (i in 0 until 48) {
            val o = i * 48
            // 48 slices of 16 bytes give 768 bytes, taken at offsets 0, 48, 96 and so on.
            w.writeBytes(p.tlbRaw.copyOfRange(o, o + 16))
        }

        // Inserts a zero-filled block that has no counterpart in the input.
        writeCachedTlbs(w)

        w.writeByte(p.allowParams1)
        w.writeByte(p.allowParams2)

        // Only six of the twelve ints read after the input's Cycles tag are written here; the rest
        // went into the cpuRegs section above.
        w.writeTag("Cycles")
        w.writeInt(p.eesCycle)
        w.writeInt(p.eeoCycle)
        w.writeInt(p.nextCounter)
        w.writeInt(p.nextsCounter)
        w.writeInt(p.psxNextsCounter)
        w.writeInt(p.psxNextCounter)

        w.writeTag("EE-Subsystems")
        w.writeBytes(p.eeCounters)
        w.writeBytes(p.hsyncCounter)
        w.writeBytes(p.vsyncCounter)
        w.writeInt(p.rcntNextCounter)
        w.writeInt(p.rcntNextsCounter)
        w.writeBytes(p.vSyncInfo)
        w.writeInt(p.gsVideoMode)
        w.writeByte(p.gsIsInterlaced)

        // Zero-filled block placed between the EE counters and the 8 KiB block. The input's gates
        // int is not written anywhere.
        writeMemFreeze(w)
        w.writeBytes(p.gsMem)
        w.writeInt(p.gsVideoMode2)

        w.writeTag("vuMicroRegs")
        writeVuState(w, p.vuState)

        // The opaque bytes read after the VU blocks go straight after them, ahead of the VIF0dma
        // tag, as in the input.
        w.writeBytes(p.vuJitAndFollowing)

        w.writeTag("VIF0dma")
        w.writeBytes(p.vif0Data)
        w.writeTag("VIF1dma")
        w.writeBytes(p.vif1Data)

        w.writeTag("SIFdma")
        w.writeBytes(p.sifData)

        w.writeTag("IPU")
        w.writeBytes(p.ipuData)
        // Three zero bytes follow the copied IPU payload; the input has nothing here.
        w.writeByte(0)
        w.writeByte(0)
        w.writeByte(0)

        w.writeTag("IPUdma")
        // Of the input IPUdma payload only two bytes survive; see writeIpuDma.
        writeIpuDma(w, p.ipuDmaData)

        w.writeTag("Gif Unit")
        w.writeBytes(p.gifData)

        w.writeTag("GIFdma")
        w.writeBytes(p.gifDmaData)

        w.writeTag("SPRdma")
        w.writeBytes(p.sprData)

        w.writeTag("MTVU")
        w.writeBytes(p.mtvuData)

        w.writeTag("IOP-Subsystems")
        w.writeBytes(p.iopSifData)

        w.writeTag("iopCounters")
        // Counter records are re-laid out, and the two gate bytes are written hblank first, the
        // reverse of the read order.
        writePsxCounters(w, p.psxCountersRaw)
        w.writeInt(p.psxNextCounter2)
        w.writeInt(p.psxNextsCounter2)
        w.writeByte(p.psxHblankGate)
        w.writeByte(p.psxVblankGate)

        // The sio and sio2 sections are replaced by a marker-based layout with no sio or sio2 tags
        // written.
        writeSioStateWrapper(w, p.sioData, p.sio2Data)

        w.writeTag("cdrom")
        w.writeBytes(p.cdrData)

        w.writeTag("cdvd")
        w.writeBytes(p.cdvdData)

        w.writeTag("deci2")
        w.writeBytes(p.deci2Data)

        // The InputRecording tag and payload are appended only when the parser found that tag, and
        // as the original bytes, not via writeTag.
        if (p.inputRecTag.isNotEmpty()) {
            w.writeBytes(p.inputRecTag)
            w.writeBytes(p.inputRecData)
        }

        // Final section: a hostHandles tag followed by a zero 64-bit value.
        w.writeTag("hostHandles")
        w.writeLong(0)
    }

    /**
     * Writes 4 + 12 + 5 * 192 = 976 zero bytes.
     */
    private fun writeCachedTlbs(w: BinaryWriter) {
        w.writeInt(0)
        w.writeBytes(ByteArray(12))
        w.writeBytes(ByteArray(16 * 12))
        w.writeBytes(ByteArray(16 * 12))
        w.writeBytes(ByteArray(16 * 12))
        w.writeBytes(ByteArray(16 * 12))
        w.writeBytes(ByteArray(16 * 12))
    }

    /**
     * Zero-filled filler of fixed shape: two 510-byte blocks, then single bytes and a short.
     */
    private fun writeMemFreeze(w: BinaryWriter) {
        w.writeBytes(ByteArray(510))
        w.writeBytes(ByteArray(510))
        w.writeByte(0)
        w.writeByte(0)
        w.writeShort(0)
        w.writeByte(0)
    }

    /**
     * Reads the byte at offset 4 and the byte at offset 6 of the input payload, skipping offset 5,
     * and writes just those two bytes. Everything else in appData is discarded. appData must be at
     * least 7 bytes long.
     */
    private fun writeIpuDma(w: BinaryWriter, appData: ByteArray) {
        val r = BinaryReader(appData)
        r.readBytes(4)
        val readSize = r.readByte()
        r.readByte()
        val readQWC = r.readByte()
        w.writeByte(readSize)
        w.writeByte(readQWC)
    }

    /**
     * Each input record is 8 + 8 + 5 * 4 + 4 = 40 bytes. Output moves count after irq, drops the
     * trailing 4 bytes and appends two zero shorts per record. rawCounters must hold all 320
     * bytes.
     */
    private fun writePsxCounters(w: BinaryWriter, rawCounters: ByteArray) {
        val r = BinaryReader(rawCounters)
        for (i in 0 until 8) {
            val startN = r.readLong()
            val startS = r.readLong()
            val count = r.readInt()
            val mode = r.readInt()
            val rcount = r.readInt()
            val rate = r.readInt()
            val irq = r.readInt()
            r.readBytes(4)

            w.writeLong(startN)
            w.writeLong(startS)
            w.writeInt(mode)
            w.writeInt(rcount)
            w.writeInt(rate)
            w.writeInt(irq)
            w.writeInt(count)
            w.writeShort(0)
            w.writeShort(0)
        }
    }

    /**
     * Picks individual fields out of the raw sio and sio2 payloads by fixed offsets and re-emits
     * them as "Sio0", "Sio2" and two "Multitap" blocks. Fields not picked are replaced by zeros.
     */
    private fun writeSioStateWrapper(w: BinaryWriter, sioData: ByteArray, sio2Data: ByteArray) {
        val sio = BinaryReader(sioData)
        val sio2 = BinaryReader(sio2Data)

        val sioStat = sio.readShort()
        val sioMode = sio.readShort()
        val sioCtrl = sio.readShort()
        val sioBaud = sio.readShort()
        sio.readInt()
        sio.readInt()
        sio.readBytes(512)
        sio.readByte()
        sio.readByte()
        sio.readShort()
        sio.readShort()
        // The pad indices sit at offsets 534 and 535, after 8 + 8 + 512 + 2 + 4 bytes of skipped
        // or kept fields.
        val sioPad0Index = sio.readByte()
        val sioPad1Index = sio.readByte()

        // Uses the 128 bytes at offset 536 only when the payload reaches at least 664 bytes. For
        // example, a 600-byte payload gives 600 - 536 = 64, so the scratchpad is 128 zeros.
        val scratchpad = if (sioData.size - 512 - 24 >= 128) {
            val sioR2 = BinaryReader(sioData)
            sioR2.readBytes(512 + 24)
            sioR2.readBytes(128)
        } else {
            ByteArray(128)
        }

        // sio2 layout read here: fifo at 0, two 16-byte configs at 4 and 20, value at 36, 64-byte
        // regs at 40, iregs at 104, then 48 skipped bytes and four queue ints at 152..167.
        val sio2Fifo = sio2.readInt()
        val sio2Writecfg = sio2.readBytes(16)
        val sio2Readcfg = sio2.readBytes(16)
        val sio2Value = sio2.readInt()
        val sio2Regs = sio2.readBytes(64)
        val sio2Iregs = sio2.readInt()
        sio2.readInt()
        sio2.readInt()
        sio2.readBytes(8)
        sio2.readBytes(8)
        sio2.readBytes(24)
        val queuePos = sio2.readInt()
        val queueReadIdx = sio2.readInt()
        val queueBufferHead = sio2.readInt()
        val queueBufferCur = sio2.readInt()

        writeStateWrapperMarker(w, "Sio0")
        w.writeInt(0)
        w.writeInt(0)
        // Masking widens the short without sign extension. For example, a stored 0x8000 (-32768 as
        // a short) is written as the int 32768.
        w.writeInt(sioStat.toInt() and 0xFFFF)
        w.writeShort(sioMode)
        w.writeShort(sioCtrl)
        w.writeShort(sioBaud)
        w.writeByte(0)
        w.writeByte(0)
        w.writeByte(0)
        w.writeByte(0)
        w.writeByte(0)
        w.writeByte(0)
        w.writeByte(sioPad0Index)
        w.writeByte(sioPad1Index)

        writeStateWrapperMarker(w, "Sio2")
        w.writeBytes(sio2Regs)
        w.writeBytes(sio2Writecfg)
        w.writeBytes(sio2Readcfg)
        w.writeInt(0)
        w.writeInt(0)
        // The queue values are written in a different order from how they were read: pos here,
        // then head, cur and readIdx below.
        w.writeInt(queuePos)
        w.writeInt(sio2Fifo)
        w.writeInt(sio2Value)
        w.writeInt(sio2Iregs)
        w.writeInt(queueBufferHead)
        w.writeInt(queueBufferCur)
        w.writeInt(queueReadIdx)
        w.writeByte(0)
        w.writeByte(0)
        w.writeLong(0)
        w.writeLong(0)
        w.writeLong(0)
        w.writeLong(0)
        w.writeByte(0)
        w.writeInt(0)
        w.writeInt(0)
        // The 128-byte scratchpad, taken from the sio payload or zero-filled, sits near the end of
        // the Sio2 block.
        w.writeBytes(scratchpad)
        w.writeByte(0)

        // Two identical Multitap blocks, each a marker and two zero bytes.
        writeStateWrapperMarker(w, "Multitap")
        w.writeByte(0)
        w.writeByte(0)
        writeStateWrapperMarker(w, "Multitap")
        w.writeByte(0)
        w.writeByte(0)
    }

    /**
     * A marker is its UTF-8 byte count as an int, followed by the bytes with no terminator. For
     * example, "Sio0" writes 4 then four bytes.
     */
    private fun writeStateWrapperMarker(w: BinaryWriter, marker: String) {
        val bytes = marker.toByteArray(Charsets.UTF_8)
        w.writeInt(bytes.size)
        w.writeBytes(bytes)
    }

    // Each VU block has a 4-byte field between its pre and post parts that is dropped
    private fun parseVuState(r: BinaryReader): VuState {
        // VU0 consumes 1097 + 4 + 365 = 1466 bytes and keeps 1462. VU1 consumes 1113 + 4 + 393 =
        // 1510 bytes and keeps 1506.
        val vu0pre = r.readBytes(1097)
        r.readBytes(4)
        val vu0post = r.readBytes(365)
        val vu1pre = r.readBytes(1113)
        r.readBytes(4)
        val vu1post = r.readBytes(8 + 16 + 369)
        return VuState(vu0pre, vu0post, vu1pre, vu1post)
    }

    /**
     * Concatenates the four kept blocks in order, without the dropped 4-byte fields.
     */
    private fun writeVuState(w: BinaryWriter, vu: VuState) {
        w.writeBytes(vu.vu0PreBlock)
        w.writeBytes(vu.vu0PostBlock)
        w.writeBytes(vu.vu1PreBlock)
        w.writeBytes(vu.vu1PostBlock)
    }

    /**
     * Scratch values set by parseAppFormat and consumed by writeArmsx2Format in a different
     * section from where they were read. They are valid only after a successful parse on this same
     * instance.
     */
    private var cpuRegsCycle = 0
    private var iopCycleEE = 0
    private var iopBreak = 0
    private var iopNextEventCycle = 0
    private var lastCOP0Cycle = 0
    private var elfCRC = 0
    /**
     * Holds the normalized serial chosen by parseAppFormat, or "" when the disc field is blank.
     */
    private var discSerial = ""
    private var lastPERFCycle = IntArray(2)

    /**
     * Turns a serial into a cdrom0 path by replacing dashes with underscores and putting a dot
     * before the last two characters. For example, "ABCD-12345" gives "ABCD_12345" and then
     * "cdrom0:\ABCD_123.45;1". A blank serial returns "". Strings shorter than 3 characters get no
     * dot, so "AB" gives "cdrom0:\AB;1".
     */
    private fun buildElfPathFromSerial(serial: String): String {
        if (serial.isBlank()) return ""
        val formatted = serial.replace("-", "_")
        if (formatted.length >= 3) {
            val prefix = formatted.substring(0, formatted.length - 2)
            val suffix = formatted.substring(formatted.length - 2)
            return "cdrom0:\\$prefix.$suffix;1"
        }
        return "cdrom0:\\$formatted;1"
    }

    /**
     * Mutable holder for every parsed piece of the input blob. Fields default to empty arrays and
     * zeros until parseAppFormat fills them. Being a data class with ByteArray members, its equals
     * and hashCode compare array identity, not contents.
     */
    data class ParsedAppState(
        var biosTag: ByteArray = byteArrayOf(),
        var biosCheck: ByteArray = byteArrayOf(),
        var biosDesc: ByteArray = byteArrayOf(),
        var cpuRegsTag: ByteArray = byteArrayOf(),
        var cpuRegsCommon: ByteArray = byteArrayOf(),
        var cpuRegsNextEventCycle: Int = 0,
        var cpuRegsPcWriteback: Int = 0,
        var psxRegsCommon: ByteArray = byteArrayOf(),
        var psxRegsSCycle: ByteArray = byteArrayOf(),
        var psxRegsECycle: ByteArray = byteArrayOf(),
        var psxRegsPcWriteback: Int = 0,
        var fpuRegs: ByteArray = byteArrayOf(),
        var tlbRaw: ByteArray = byteArrayOf(),
        var allowParams1: Byte = 0,
        var allowParams2: Byte = 0,
        var gameStarted: Byte = 0,
        var gameLoading: Byte = 0,
        var cyclesTag: ByteArray = byteArrayOf(),
        var eesCycle: Int = 0,
        var eeoCycle: Int = 0,
        var nextCounter: Int = 0,
        var nextsCounter: Int = 0,
        var psxNextsCounter: Int = 0,
        var psxNextCounter: Int = 0,
        var eeSubsystemsTag: ByteArray = byteArrayOf(),
        var eeCounters: ByteArray = byteArrayOf(),
        var hsyncCounter: ByteArray = byteArrayOf(),
        var vsyncCounter: ByteArray = byteArrayOf(),
        var rcntNextCounter: Int = 0,
        var rcntNextsCounter: Int = 0,
        var vSyncInfo: ByteArray = byteArrayOf(),
        var gsVideoMode: Int = 0,
        var gsIsInterlaced: Byte = 0,
        var gates: Int = 0,
        var gsMem: ByteArray = byteArrayOf(),
        var gsVideoMode2: Int = 0,
        var vuMicroTag: ByteArray = byteArrayOf(),
        var vuState: VuState = VuState(byteArrayOf(), byteArrayOf(), byteArrayOf(), byteArrayOf()),
        var vuJitAndFollowing: ByteArray = byteArrayOf(),
        var vif0Tag: ByteArray = byteArrayOf(),
        var vif0Data: ByteArray = byteArrayOf(),
        var vif1Tag: ByteArray = byteArrayOf(),
        var vif1Data: ByteArray = byteArrayOf(),
        var sifTag: ByteArray = byteArrayOf(),
        var sifData: ByteArray = byteArrayOf(),
        var ipuTag: ByteArray = byteArrayOf(),
        var ipuData: ByteArray = byteArrayOf(),
        var ipuDmaTag: ByteArray = byteArrayOf(),
        var ipuDmaData: ByteArray = byteArrayOf(),
        var gifTag: ByteArray = byteArrayOf(),
        var gifData: ByteArray = byteArrayOf(),
        var gifDmaTag: ByteArray = byteArrayOf(),
        var gifDmaData: ByteArray = byteArrayOf(),
        var sprTag: ByteArray = byteArrayOf(),
        var sprData: ByteArray = byteArrayOf(),
        var mtvuTag: ByteArray = byteArrayOf(),
        var mtvuData: ByteArray = byteArrayOf(),
        var iopSubsystemsTag: ByteArray = byteArrayOf(),
        var iopSifData: ByteArray = byteArrayOf(),
        var iopCountersTag: ByteArray = byteArrayOf(),
        var psxCountersRaw: ByteArray = byteArrayOf(),
        var psxNextCounter2: Int = 0,
        var psxNextsCounter2: Int = 0,
        var psxVblankGate: Byte = 0,
        var psxHblankGate: Byte = 0,
        var sioTag: ByteArray = byteArrayOf(),
        var sioData: ByteArray = byteArrayOf(),
        var sio2Tag: ByteArray = byteArrayOf(),
        var sio2Data: ByteArray = byteArrayOf(),
        var cdrTag: ByteArray = byteArrayOf(),
        var cdrData: ByteArray = byteArrayOf(),
        var cdvdTag: ByteArray = byteArrayOf(),
        var cdvdData: ByteArray = byteArrayOf(),
        var deci2Tag: ByteArray = byteArrayOf(),
        var deci2Data: ByteArray = byteArrayOf(),
        var inputRecTag: ByteArray = byteArrayOf(),
        var inputRecData: ByteArray = byteArrayOf()
    )

    /**
     * The four VU byte blocks kept by parseVuState, minus the 4-byte field between each pre and
     * post part.
     */
    data class VuState(
        val vu0PreBlock: ByteArray,
        val vu0PostBlock: ByteArray,
        val vu1PreBlock: ByteArray,
        val vu1PostBlock: ByteArray
    )

    // Returns the bytes from the current position up to the next occurrence of the given tag
    private fun readUntilTag(r: BinaryReader, tagName: String): ByteArray {
        // Uses the same zero-padded 32-byte pattern as verifyTag's counterpart tags, so only a
        // full padded match ends the section.
        val tagBytes = ByteArray(TAG_SIZE)
        val srcB = tagName.toByteArray(Charsets.UTF_8)
        System.arraycopy(srcB, 0, tagBytes, 0, srcB.size.coerceAtMost(TAG_SIZE))

        // Scans the reader's backing array directly from the current position, then advances the
        // reader only by the bytes before the match. The tag itself is left for the caller's next
        // readBytes(TAG_SIZE).
        val startPos = r.getPosition()
        val data = r.getData()
        for (i in startPos until data.size - TAG_SIZE) {
            var match = true
            for (j in 0 until TAG_SIZE) {
                if (data[i + j] != tagBytes[j]) { match = false; break }
            }
            if (match) {
                return r.readBytes(i - startPos)
            }
        }
        // With no match, every remaining byte is returned as this section's data.
        return r.readRemaining()
    }

    /**
     * Compares after stripping trailing NULs, so the zero padding is ignored but any other byte
     * must match exactly. Logs both strings on a mismatch.
     */
    private fun verifyTag(tagBytes: ByteArray, expected: String): Boolean {
        val tagStr = String(tagBytes, Charsets.UTF_8).trimEnd('\u0000')
        if (tagStr != expected) {
            Log.e(TAG, "Tag mismatch: expected '$expected', got '$tagStr'")
            return false
        }
        return true
    }

    /**
     * Logs msg and returns null, letting parseAppFormat log and fail in one return statement.
     */
    private fun logError(msg: String): ParsedAppState? {
        Log.e(TAG, msg)
        return null
    }

    /**
     * Always 264, whatever the reader holds.
     */
    private fun readFpuRegsSize(r: BinaryReader): Int {
        return 264
    }
}
