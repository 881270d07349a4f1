// Stand-in for the app's native memory-card tool (a JNI library no registry serves). Only the call
// the settings use: create a blank, formatted PS2 memory card image (.ps2, with ECC spare bytes).
package app.norvinia.mymcpp

import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.Calendar
import java.util.TimeZone

object MyMcManager {
    private const val TAG = "MyMcManager"

    private const val PAGE_SIZE = 512
    private const val SPARE_SIZE = 16
    private const val PAGES_PER_CLUSTER = 2
    private const val CLUSTER_SIZE = PAGE_SIZE * PAGES_PER_CLUSTER
    private const val PAGES_PER_ERASE_BLOCK = 16
    private const val CLUSTERS_PER_ERASE_BLOCK = PAGES_PER_ERASE_BLOCK / PAGES_PER_CLUSTER
    private const val FAT_PER_CLUSTER = CLUSTER_SIZE / 4
    private const val FIRST_IFC = 8

    private const val FAT_FREE = 0x7FFFFFFF
    private const val FAT_END = -1 // 0xFFFFFFFF: last cluster of a chain (or not allocatable)

    // Directory entry mode bits.
    private const val DF_READ = 0x0001
    private const val DF_WRITE = 0x0002
    private const val DF_EXECUTE = 0x0004
    private const val DF_DIR = 0x0020
    private const val DF_0400 = 0x0400
    private const val DF_HIDDEN = 0x2000
    private const val DF_EXISTS = 0x8000

    /**
     * Writes a formatted, empty card of [sizeMb] MB at [path]. An existing file is never replaced:
     * the result is then false, as it is on any write failure.
     */
    @JvmStatic
    fun createCard(path: String, sizeMb: Int): Boolean {
        val target = File(path)
        if (sizeMb <= 0 || target.exists()) return false
        val temporary = File(target.parentFile, target.name + ".creating")
        return try {
            BufferedOutputStream(FileOutputStream(temporary), 1 shl 16).use { writeCard(it, sizeMb) }
            // Without REPLACE_EXISTING the move fails if a card appeared meanwhile.
            Files.move(temporary.toPath(), target.toPath())
            true
        } catch (e: Exception) {
            Log.e(TAG, "could not create $path", e)
            temporary.delete()
            false
        }
    }

    private fun writeCard(out: BufferedOutputStream, sizeMb: Int) {
        val clustersPerCard = sizeMb * 1024 * 1024 / CLUSTER_SIZE
        val eraseBlocks = clustersPerCard / CLUSTERS_PER_ERASE_BLOCK
        val fatClusters = (clustersPerCard + FAT_PER_CLUSTER - 1) / FAT_PER_CLUSTER
        val ifcClusters = (fatClusters + FAT_PER_CLUSTER - 1) / FAT_PER_CLUSTER
        require(ifcClusters <= 32) { "card too large" }
        val firstFat = FIRST_IFC + ifcClusters
        val allocOffset = firstFat + fatClusters
        // The last two erase blocks are the backup blocks.
        val allocEnd = (eraseBlocks - 2) * CLUSTERS_PER_ERASE_BLOCK - allocOffset

        val superblock = superblock(clustersPerCard, allocOffset, allocEnd, eraseBlocks, ifcClusters)
        val ifc = IntArray(FAT_PER_CLUSTER * ifcClusters).also { for (i in 0 until fatClusters) it[i] = firstFat + i }
        val fat = IntArray(FAT_PER_CLUSTER * fatClusters) { i ->
            when {
                i == 0 -> FAT_END // the root directory: one cluster
                i < allocEnd -> FAT_FREE
                else -> FAT_END
            }
        }
        val rootDir = rootDirectory()

        val cluster = ByteArray(CLUSTER_SIZE)
        for (c in 0 until clustersPerCard) {
            cluster.fill(0)
            when {
                c == 0 -> superblock.copyInto(cluster)
                c in FIRST_IFC until firstFat -> putInts(cluster, ifc, (c - FIRST_IFC) * FAT_PER_CLUSTER)
                c in firstFat until allocOffset -> putInts(cluster, fat, (c - firstFat) * FAT_PER_CLUSTER)
                c == allocOffset -> rootDir.copyInto(cluster)
            }
            for (p in 0 until PAGES_PER_CLUSTER) writePage(out, cluster, p * PAGE_SIZE)
        }
    }

    private fun superblock(clusters: Int, allocOffset: Int, allocEnd: Int, eraseBlocks: Int, ifcClusters: Int): ByteArray {
        val b = ByteArray(CLUSTER_SIZE)
        "Sony PS2 Memory Card Format ".toByteArray(Charsets.US_ASCII).copyInto(b, 0)
        "1.2.0.0".toByteArray(Charsets.US_ASCII).copyInto(b, 0x1C)
        putShort(b, 0x28, PAGE_SIZE)
        putShort(b, 0x2A, PAGES_PER_CLUSTER)
        putShort(b, 0x2C, PAGES_PER_ERASE_BLOCK)
        putShort(b, 0x2E, 0xFF00)
        putInt(b, 0x30, clusters)
        putInt(b, 0x34, allocOffset)
        putInt(b, 0x38, allocEnd)
        putInt(b, 0x3C, 0) // root directory: first allocatable cluster
        putInt(b, 0x40, eraseBlocks - 1) // backup block 1
        putInt(b, 0x44, eraseBlocks - 2) // backup block 2
        for (i in 0 until ifcClusters) putInt(b, 0x50 + 4 * i, FIRST_IFC + i) // indirect FAT clusters
        for (i in 0 until 32) putInt(b, 0xD0 + 4 * i, -1) // no bad erase blocks
        b[0x150] = 2 // card type: PS2
        b[0x151] = 0x52 // card flags
        return b
    }

    /** "." and ".." of the root directory, 512 bytes each. */
    private fun rootDirectory(): ByteArray {
        val b = ByteArray(CLUSTER_SIZE)
        val now = todNow()
        dirEntry(b, 0, DF_READ or DF_WRITE or DF_EXECUTE or DF_DIR or DF_0400 or DF_EXISTS, 2, now, ".")
        dirEntry(b, 512, DF_WRITE or DF_EXECUTE or DF_DIR or DF_0400 or DF_HIDDEN or DF_EXISTS, 0, now, "..")
        return b
    }

    private fun dirEntry(b: ByteArray, at: Int, mode: Int, length: Int, tod: ByteArray, name: String) {
        putShort(b, at, mode)
        putInt(b, at + 4, length)
        tod.copyInto(b, at + 0x08) // created
        putInt(b, at + 0x10, 0) // cluster
        putInt(b, at + 0x14, 0) // parent entry
        tod.copyInto(b, at + 0x18) // modified
        name.toByteArray(Charsets.US_ASCII).copyInto(b, at + 0x40)
    }

    /** Time of day as the console keeps it (Japan time): unused, sec, min, hour, day, month, year. */
    private fun todNow(): ByteArray {
        val c = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"))
        val year = c.get(Calendar.YEAR)
        return byteArrayOf(
            0, c.get(Calendar.SECOND).toByte(), c.get(Calendar.MINUTE).toByte(), c.get(Calendar.HOUR_OF_DAY).toByte(),
            c.get(Calendar.DAY_OF_MONTH).toByte(), (c.get(Calendar.MONTH) + 1).toByte(),
            (year and 0xFF).toByte(), (year shr 8).toByte(),
        )
    }

    /** One page: 512 data bytes, then the spare area with the ECC of each 128-byte chunk. */
    private fun writePage(out: BufferedOutputStream, data: ByteArray, offset: Int) {
        out.write(data, offset, PAGE_SIZE)
        val spare = ByteArray(SPARE_SIZE)
        for (chunk in 0 until PAGE_SIZE / 128) ecc(data, offset + chunk * 128, spare, chunk * 3)
        out.write(spare)
    }

    private val parity = IntArray(256) { Integer.bitCount(it) and 1 }
    private val columnMasks = IntArray(256) { v ->
        val masks = intArrayOf(0x55, 0x33, 0x0F, 0x00, 0xAA, 0xCC, 0xF0)
        var m = 0
        for (i in masks.indices) m = m or (parity[v and masks[i]] shl i)
        m
    }

    /** Hamming code of 128 bytes: column parity, line parity 0, line parity 1. */
    private fun ecc(data: ByteArray, offset: Int, out: ByteArray, at: Int) {
        var column = 0x77
        var line0 = 0x7F
        var line1 = 0x7F
        for (i in 0 until 128) {
            val v = data[offset + i].toInt() and 0xFF
            column = column xor columnMasks[v]
            if (parity[v] == 1) {
                line0 = line0 xor i.inv()
                line1 = line1 xor i
            }
        }
        out[at] = column.toByte()
        out[at + 1] = (line0 and 0x7F).toByte()
        out[at + 2] = line1.toByte()
    }

    private fun putInts(b: ByteArray, values: IntArray, from: Int) {
        for (i in 0 until FAT_PER_CLUSTER) putInt(b, i * 4, values[from + i])
    }

    private fun putShort(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte()
    }

    private fun putInt(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte(); b[at + 2] = (v shr 16).toByte(); b[at + 3] = (v shr 24).toByte()
    }
}
