package app.norvinia.ps2.emulation

import android.content.Context
import android.util.Log
import app.norvinia.ps2.norvinia.AppSettings
import java.io.File

/**
 * Ponte que a UI do emulador usa pra falar com o motor nativo ativo.
 *
 *   useArmSX2 == false → `app.norvinia.ps2.emulation.NativeApp`
 *   useArmSX2 == true  → `kr.co.iefriends.pcsx2v2.NativeApp` (ARMSX2 V2)
 *
 * Chamadas sem equivalente no motor ativo viram no-op.
 */
object NativeAppBridge {

    /** Subpasta de dados do ARMSX2 V2 dentro do diretório externo do app. */
    const val ARMSX2V2_DATA_DIR = "armsx2v2"

    /**
     * Origens mostradas no picker de save-state. "advanced" = save do
     * ARMSX2 V2. "default" = save do motor padrão.
     */
    const val ORIGIN_ADVANCED = "advanced"
    const val ORIGIN_DEFAULT = "default"

    /** Uma entrada do picker. [path] = arquivo do save; null = slot do
     *  motor padrão, resolvido via `getGamePathSlot`. */
    data class SaveEntry(val slot: Int, val origin: String, val path: String?)

    var useArmSX2: Boolean = false

    var appGameTitle: String = ""

    /** Quando true, [useArmSX2] já reflete o motor escolhido e é usado
     *  direto em [isArmSX2Context]. */
    var engineKnown: Boolean = false

    /**
     * With engineKnown false this reads the stored engine setting each call, so it works before
     * useArmSX2 is set.
     */
    fun isArmSX2Context(context: Context): Boolean {
        if (engineKnown) return useArmSX2
        return AppSettings.isArmSX2Engine(AppSettings.getEmulatorEngine(context))
    }

    /**
     * Catches Throwable, so a missing native library or a failed native call only logs and the
     * setting is skipped. Nothing here calls commitSettings.
     */
    private fun gsSet(key: String, type: String, value: String) {
        try {
            kr.co.iefriends.pcsx2v2.NativeApp.setSetting("EmuCore/GS", key, type, value)
        } catch (t: Throwable) {
            android.util.Log.w("NativeAppBridge", "setSetting($key) failed: ${t.message}")
        }
    }

    fun resume() {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.resume() else NativeApp.resume()
    }

    fun pause() {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.pause() else NativeApp.pause()
    }

    fun shutdown() {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.shutdown() else NativeApp.shutdown()
    }

    fun getPauseGameTitle(): String? {
        return if (useArmSX2) {
            kr.co.iefriends.pcsx2v2.NativeApp.getPauseGameTitle()
        } else {
            NativeApp.getPauseGameTitle()
        }
    }

    /**
     * Serial do jogo carregado. Exceções nativas viram null.
     */
    fun getGameSerial(): String? = try {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.getGameSerial()
        else NativeApp.getGameSerial()
    } catch (_: Exception) {
        null
    }

    /** Caminho do arquivo de save-state do slot no motor ativo; null em erro. */
    fun getGamePathSlot(slot: Int): String? = try {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.getGamePathSlot(slot)
        else NativeApp.getGamePathSlot(slot)
    } catch (_: Exception) {
        null
    }

    /** Existe ao menos um save no slot que o motor ativo consegue carregar.
     *  No ARMSX2 V2 conta também o save legado do motor padrão. */
    fun hasSaveStateInSlot(slot: Int): Boolean {
        return if (useArmSX2) {
            try {
                // The legacy file is only checked for existence, not its format.
                armsx2SaveStateForSlot(slot) != null || legacySaveStateForSlot(slot) != null
            } catch (_: Exception) {
                false
            }
        } else {
            try {
                // Only a file in format 39464 counts, the same rule used by saveStateEntries.
                defaultEngineSaveForSlot(slot) != null
            } catch (_: Exception) {
                false
            }
        }
    }

    /** Save de slot do ARMSX2 V2, ignorando artefatos do conversor. */
    private fun armsx2SaveStateForSlot(slot: Int): java.io.File? {
        // Native exceptions are not caught here. Callers wrap this call in try.
        val path = kr.co.iefriends.pcsx2v2.NativeApp.getGamePathSlot(slot) ?: return null
        val f = java.io.File(path)
        if (!f.isFile) return null
        return if (isConverterArtifact(f)) null else f
    }

    /** Lê a versão (little-endian, bytes 2..3) e a descrição (bytes 4..12)
     *  do cabeçalho do save; null se ilegível. */
    private fun saveStateHeader(f: java.io.File): Pair<Int, String>? {
        // Reads at most 4096 bytes of that zip entry. Fewer than 4 bytes counts as unreadable.
        val id = SaveStateZip.read(f, "PCSX2 Savestate Version.id", 4096) ?: return null
        if (id.size < 4) return null
        // For example, byte 2 = 0x28 and byte 3 = 0x9A give 0x9A28 = 39464, the default-engine
        // format.
        val version = (id[2].toInt() and 0xff) or ((id[3].toInt() and 0xff) shl 8)
        // The description is exactly 9 bytes, the length of "Converted". A header of 4..12 bytes
        // yields an empty description, so it can never match an artifact.
        val desc = if (id.size >= 13) String(id, 4, 9, Charsets.US_ASCII) else ""
        return version to desc
    }

    /** Save gerado pelo conversor: versão 39508 com descrição "Converted". */
    private fun isConverterArtifact(f: java.io.File): Boolean {
        val header = saveStateHeader(f) ?: return false
        // An unreadable header is never an artifact, so the save is kept.
        val (version, desc) = header
        return version == 39508 && desc == "Converted"
    }

    /**
     * Indica se um arquivo .sstate é do motor avançado. Retorna `null` se o
     * arquivo é ilegível ou artefato do conversor.
     */
    internal fun saveFileIsAdvanced(f: java.io.File): Boolean? {
        val header = saveStateHeader(f)
        val version = header?.first
        val desc = header?.second ?: ""
        // Only a zip entry method of 93 is taken as advanced when the header is unreadable. Any
        // other unreadable file gives null.
        if (version == null) {
            // Cabeçalho ilegível: versão 93 conta como avançado
            if (SaveStateZip.method(f, "PCSX2 Savestate Version.id") == 93) return true
            return null
        }
        val isArtifact = (version == 39508 && desc == "Converted")
        if (isArtifact) return null
        
        // Any readable version other than 39464 counts as advanced, including versions not listed
        // here.
        return version != 39464 // 39464 é o formato do motor padrão
    }

    /** Save do slot no motor padrão; só aceita o formato 39464. */
    private fun defaultEngineSaveForSlot(slot: Int): java.io.File? {
        val path = NativeApp.getGamePathSlot(slot) ?: return null
        val f = java.io.File(path)
        if (!f.isFile) return null
        val version = saveStateHeader(f)?.first
        // Saves in any other format, including unreadable ones, are hidden from the default engine
        // rather than offered and failing to load.
        return if (version == 39464) f else {
            Log.i(TAG_SS, "slot $slot: ignorado no motor padrão (formato ${version?.toString(16) ?: "ilegível"})")
            null
        }
    }

    /** Save do motor padrão visto pelo ARMSX2 V2: mesmo nome de arquivo,
     *  numa subpasta com o prefixo do nome antes de " (". */
    fun legacySaveStateForSlot(slot: Int): java.io.File? {
        // Always null on the default engine, so callers need no engine check.
        if (!useArmSX2) return null
        return try {
            val path = kr.co.iefriends.pcsx2v2.NativeApp.getGamePathSlot(slot) ?: return null
            val f = java.io.File(path)
            // For example, "ABC-123 (X).01.p2s" gives prefix "ABC-123", and the legacy file is
            // "ABC-123/ABC-123 (X).01.p2s" beside the original. A name starting with " (" has an
            // empty prefix and is skipped.
            val serialPrefix = f.name.substringBefore(" (").trim()
            if (serialPrefix.isEmpty()) return null
            val legacy = java.io.File(f.parentFile, "$serialPrefix/${f.name}")
            if (legacy.isFile) legacy else null
        } catch (_: Exception) {
            null
        }
    }

    /** Todas as entradas de save-state do jogo em execução, slots 1..5. */
    fun saveStateEntries(): List<SaveEntry> {
        val out = ArrayList<SaveEntry>()
        for (i in 1..5) {
                    // Slots 1..5 are always scanned. A slot without a loadable file adds nothing,
                    // so the list can be empty.
                    if (!useArmSX2) {
                        // Default-engine entries carry no path. Their file is resolved again from
                        // the slot when used.
                        if (defaultEngineSaveForSlot(i) != null) out += SaveEntry(i, ORIGIN_DEFAULT, null)
                    }
                    else {
                // On ARMSX2 V2 one slot can produce two entries, one advanced and one legacy, so
                // slot numbers in the list are not unique.
                armsx2SaveStateForSlot(i)?.let { out += SaveEntry(i, ORIGIN_ADVANCED, it.absolutePath) }
                legacySaveStateForSlot(i)?.let { out += SaveEntry(i, ORIGIN_DEFAULT, it.absolutePath) }
            }
        }
        return out
    }

    /** Arquivo de uma entrada. Entradas do motor padrão sem path usam
     *  `getGamePathSlot`. null se não existir. */
    fun saveEntryFile(entry: SaveEntry): java.io.File? = try {
        // On ARMSX2 V2 an entry without a path has no file; the slot is not looked up.
        val path = entry.path ?: if (!useArmSX2) NativeApp.getGamePathSlot(entry.slot) else null
        path?.let { java.io.File(it) }?.takeIf { it.isFile }
    } catch (_: Exception) {
        null
    }

    /** Miniatura de uma entrada: saves do motor padrão no ARMSX2 V2 são
     *  lidos pelo caminho; os demais pelo slot. */
    fun getImageForEntry(entry: SaveEntry): ByteArray? = try {
        // A default-origin entry with a null path on ARMSX2 V2 gives no image.
        if (entry.origin != ORIGIN_ADVANCED && useArmSX2) {
            entry.path?.let { kr.co.iefriends.pcsx2v2.NativeApp.getSaveStateImage(it) }
        } else {
            getImageSlot(entry.slot)
        }
    } catch (_: Exception) {
        null
    }

    fun loadStateEntry(entry: SaveEntry): Boolean {
        // Native exceptions are not caught here and reach the caller.
        if (!useArmSX2) return NativeApp.loadStateFromSlot(entry.slot)
        if (entry.origin == ORIGIN_ADVANCED) {
            return kr.co.iefriends.pcsx2v2.NativeApp.loadStateFromSlot(entry.slot)
        }
        // A default-origin entry on ARMSX2 V2 is only loadable through its path; without one the
        // load fails.
        val path = entry.path ?: return false
        Log.i(TAG_SS, "slot ${entry.slot}: carregando save do principal em $path")
        return kr.co.iefriends.pcsx2v2.NativeApp.loadStateFromPath(path)
    }

    fun getImageSlot(slot: Int): ByteArray? {
        return if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.getImageSlot(slot) else NativeApp.getImageSlot(slot)
    }

    fun saveStateToSlot(slot: Int): Boolean {
        return if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.saveStateToSlot(slot) else NativeApp.saveStateToSlot(slot)
    }

    /** Save mais recente do slot que o motor ativo consegue carregar. */
    fun newestLoadableEntry(slot: Int): SaveEntry? = try {
        if (!useArmSX2) {
            val file = defaultEngineSaveForSlot(slot)
            // Arquivo de mesmo nome dois níveis acima; se for mais novo, não há entrada
            val upperCopy = file?.let { f -> f.parentFile?.parentFile?.let { File(it, f.name) } }
            when {
                file == null -> null
                // When that copy is newer, the slot offers nothing, even though a loadable
                // default-format file exists.
                upperCopy != null && upperCopy.isFile && upperCopy.lastModified() > file.lastModified() -> null
                else -> SaveEntry(slot, ORIGIN_DEFAULT, null)
            }
        } else {
            val adv = armsx2SaveStateForSlot(slot)
            val legacy = legacySaveStateForSlot(slot)
            when {
                // On equal timestamps the advanced save wins.
                adv != null && (legacy == null || adv.lastModified() >= legacy.lastModified()) ->
                    SaveEntry(slot, ORIGIN_ADVANCED, adv.absolutePath)
                legacy != null -> SaveEntry(slot, ORIGIN_DEFAULT, legacy.absolutePath)
                else -> null
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Memory card ocupado; só o ARMSX2 V2 informa, o motor padrão sempre false. */
    fun isMemcardBusy(): Boolean {
        if (!useArmSX2) return false
        
        // Falhas da chamada nativa contam como livre
        val busy = try {
            // Catches Throwable, so a missing native method also reads as not busy.
            kr.co.iefriends.pcsx2v2.NativeApp.isMemcardBusy()
        } catch (t: Throwable) { false }

        return busy
    }

    fun setAspectRatio(type: Int) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.setAspectRatio(type) else NativeApp.setAspectRatio(type)
    }

    fun setEnableIopRecompiler(enable: Boolean) {
        // No-op no ARMSX2 V2.
        if (useArmSX2) return
        NativeApp.setEnableIopRecompiler(enable)
    }

    /** Renderer da GPU. No ARMSX2 V2: 12 OpenGL, 13 Software, 14 Vulkan,
     *  qualquer outro valor Auto. */
    fun renderGpu(value: Int) {
        if (useArmSX2) {
            when (value) {
                12 -> kr.co.iefriends.pcsx2v2.NativeApp.renderOpenGL()
                13 -> kr.co.iefriends.pcsx2v2.NativeApp.renderSoftware()
                14 -> kr.co.iefriends.pcsx2v2.NativeApp.renderVulkan()
                else -> kr.co.iefriends.pcsx2v2.NativeApp.renderAuto()
            }
        } else {
            android.util.Log.w("GpuDetect", "renderGpu(default engine): value=$value (native Mali detection)")
            NativeApp.renderGpu(value)
        }
    }

    /**
     * The value is passed through unchanged to the active engine.
     */
    fun speedhackEecyclerate(value: Int) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.speedhackEecyclerate(value) else NativeApp.speedhackEecyclerate(value)
    }

    fun speedhackEecycleskip(value: Int) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.speedhackEecycleskip(value) else NativeApp.speedhackEecycleskip(value)
    }

    fun speedhackLimitermode(value: Int) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.speedhackLimitermode(value) else NativeApp.speedhackLimitermode(value)
    }

    fun renderUpscalemultiplier(value: Float) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.renderUpscalemultiplier(value) else NativeApp.renderUpscalemultiplier(value)
    }

    /** Mipmap no ARMSX2 V2 usa a semântica invertida: 1 vira 0, o resto vira 1. */
    fun renderMipmap(value: Int) {
        // For example, 0 becomes 1, 1 becomes 0, and 2 becomes 1.
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.renderMipmap(if (value == 1) 0 else 1)
        else NativeApp.renderMipmap(value)
    }

    fun renderHalfpixeloffset(value: Int) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.renderHalfpixeloffset(value) else NativeApp.renderHalfpixeloffset(value)
    }

    fun renderPreloading(value: Int) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.renderPreloading(value) else NativeApp.renderPreloading(value)
    }

    /** GS "accurate_blending_unit" no ARMSX2 V2. */
    fun setAccurateBlending(level: Int) {
        if (useArmSX2) gsSet("accurate_blending_unit", "int", level.toString()) else NativeApp.setAccurateBlending(level)
    }

    /** GS "filter" no ARMSX2 V2. */
    fun setTextureFiltering(mode: Int) {
        if (useArmSX2) gsSet("filter", "int", mode.toString()) else NativeApp.setTextureFiltering(mode)
    }

    /** GS "TriFilter" no ARMSX2 V2. */
    fun setTrilinearFiltering(mode: Int) {
        if (useArmSX2) gsSet("TriFilter", "int", mode.toString()) else NativeApp.setTrilinearFiltering(mode)
    }

    /** FPS cap e velocidade nominal: só no ARMSX2 V2; falhas são ignoradas. */
    fun setFpsCap(fps: Int) {
        if (!useArmSX2) return
        // Catches Throwable, so any failure, including a missing native method, leaves the
        // previous value.
        try { kr.co.iefriends.pcsx2v2.NativeApp.setFpsCap(fps) } catch (_: Throwable) {}
    }

    fun setNominalSpeed(percent: Int) {
        if (!useArmSX2) return
        try { kr.co.iefriends.pcsx2v2.NativeApp.setNominalSpeed(percent) } catch (_: Throwable) {}
    }

    fun setFrameSkip(skip: Int) {
        if (!useArmSX2) return
        try { kr.co.iefriends.pcsx2v2.NativeApp.setFrameSkip(skip) } catch (_: Throwable) {}
    }

    fun setAdpfEnabled(enabled: Boolean) {
        if (!useArmSX2) return
        try { kr.co.iefriends.pcsx2v2.NativeApp.setAdpfEnabled(enabled) } catch (_: Throwable) {}
    }

    fun setAffinityMode(mode: Int) {
        if (!useArmSX2) return
        try { kr.co.iefriends.pcsx2v2.NativeApp.setAffinityMode(mode) } catch (_: Throwable) {}
    }

    fun setInstantVU1(enabled: Boolean) {
        if (!useArmSX2) return
        try { kr.co.iefriends.pcsx2v2.NativeApp.setInstantVU1(enabled) } catch (_: Throwable) {}
    }

    /**
     * IOP Thread no ARMSX2 V2: grava `EmuCore/Speedhacks` `iopThread` e
     * chama `commitSettings`.
     */
    fun setIopThread(enabled: Boolean) {
        if (!useArmSX2) return
        try {
            // The value is written as a setting and only applied by the commitSettings call that
            // follows.
            kr.co.iefriends.pcsx2v2.NativeApp.setSetting(
                "EmuCore/Speedhacks", "iopThread", "bool", enabled.toString())
            kr.co.iefriends.pcsx2v2.NativeApp.commitSettings()
        } catch (_: Throwable) {}
    }

    // ---- Cheats (Advanced) ----

    /** CRC (8 hex maiúsculos) do jogo carregado. null se não houver jogo
     *  ou no motor padrão. */
    fun getGameCRC(): String? {
        if (!useArmSX2) return null
        // Blanks are trimmed and letters uppercased before the checks, so "abcd1234 " becomes
        // "ABCD1234". An all-zero CRC is treated as no game.
        val raw = runCatching { kr.co.iefriends.pcsx2v2.NativeApp.getGameCRC() }.getOrNull()
        val crc = raw?.trim()?.uppercase() ?: return null
        return crc.takeIf { it.length == 8 && it != "00000000" }
    }

    /**
     * Aplica os cheats: [all] = todos os nomes disponíveis pro jogo,
     * [enabled] = os marcados pelo usuário. Retorna o valor de
     * `reloadPatches()` ou -1 no motor padrão ou em erro.
     */
    fun applyCheats(serial: String, all: List<String>, enabled: List<String>): Int {
        if (!useArmSX2) return -1
        // A throw in any of the four calls gives -1, even if earlier calls already took effect.
        return runCatching {
            // EnableCheats liga só se há algum cheat marcado
            kr.co.iefriends.pcsx2v2.NativeApp.setSetting("EmuCore", "EnableCheats", "bool",
                (enabled.isNotEmpty()).toString())
            kr.co.iefriends.pcsx2v2.NativeApp.setEnabledPatches(
                true, all.toTypedArray(), enabled.toTypedArray(), serial)
            kr.co.iefriends.pcsx2v2.NativeApp.commitSettings()
            kr.co.iefriends.pcsx2v2.NativeApp.reloadPatches()
        }.getOrElse { -1 }
    }

    /** VU Recompiler AOT (`EmuCore/CPU/Recompiler` `EnableVUAot`); no-op no motor padrão. */
    fun setVuAot(enabled: Boolean) {
        if (!useArmSX2) return
        try {
            kr.co.iefriends.pcsx2v2.NativeApp.setSetting(
                "EmuCore/CPU/Recompiler", "EnableVUAot", "bool", enabled.toString())
            kr.co.iefriends.pcsx2v2.NativeApp.commitSettings()
        } catch (_: Throwable) {}
    }

    /** Taxa de quadros nominal; 0 no motor padrão ou em erro. */
    fun getNominalFrameRate(): Float {
        if (!useArmSX2) return 0f
        return runCatching {
            kr.co.iefriends.pcsx2v2.NativeApp.getNominalFrameRate()
        }.getOrDefault(0f)
    }

    /** Vsync no ARMSX2 V2: modo 0 desliga VsyncEnable; modo 1 liga
     *  DisableMailboxPresentation. */
    fun setVsyncMode(mode: Int) {
        if (useArmSX2) {
            // Mode 0 turns off both keys. Mode 1 turns on both. Any other nonzero mode turns on
            // vsync only.
            gsSet("VsyncEnable", "bool", if (mode != 0) "true" else "false")
            gsSet("DisableMailboxPresentation", "bool", if (mode == 1) "true" else "false")
        } else {
            NativeApp.setVsyncMode(mode)
        }
    }

    fun setZoom(value: Float) {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.setZoom(value) else NativeApp.setZoom(value)
    }

    /** Ambilight: só no motor padrão. */
    fun setAmbilight(enabled: Boolean) {
        if (useArmSX2) return
        NativeApp.setAmbilight(enabled)
    }

    fun getFPS(): Float {
        return if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.getFPS() else NativeApp.getFPS()
    }

    /**
     * Painel de desempenho — [velocidade%, uso de CPU da thread, uso de GPU%].
     * Zeros em erro ou quando o motor não devolve nada.
     */
    fun getPerformanceStats(): FloatArray {
        return if (useArmSX2) {
            try {
                floatArrayOf(
                    kr.co.iefriends.pcsx2v2.NativeApp.getEmuSpeedPercent(),
                    kr.co.iefriends.pcsx2v2.NativeApp.getCpuThreadUsage(),
                    kr.co.iefriends.pcsx2v2.NativeApp.getGpuUsage(),
                )
            } catch (t: Throwable) {
                floatArrayOf(0f, 0f, 0f)
            }
        } else {
            // A null result from the default engine becomes three zeros, the same as an error on
            // ARMSX2 V2.
            NativeApp.getPerformanceStats() ?: floatArrayOf(0f, 0f, 0f)
        }
    }

    fun setCASMode(mode: Int) {
        // No-op no ARMSX2 V2.
        if (useArmSX2) return
        NativeApp.setCASMode(mode)
    }

    fun setCASSharpness(value: Int) {
        if (useArmSX2) return
        NativeApp.setCASSharpness(value)
    }

    fun resetKeyStatus() {
        if (useArmSX2) kr.co.iefriends.pcsx2v2.NativeApp.resetKeyStatus() else NativeApp.resetKeyStatus()
    }

    /** GS "UserHacks" no ARMSX2 V2: chave geral dos hacks manuais. */
    fun setManualHardwareFixes(enabled: Boolean) {
        if (useArmSX2) gsSet("UserHacks", "bool", if (enabled) "true" else "false")
        else NativeApp.setManualHardwareFixes(enabled)
    }

    /** Nível inteiro no ARMSX2 V2; no motor padrão só liga/desliga. */
    fun setAutoFlush(level: Int) {
        // For example, level 2 becomes true on the default engine and stays 2 on ARMSX2 V2.
        if (useArmSX2) gsSet("UserHacks_AutoFlushLevel", "int", level.toString())
        else NativeApp.setAutoFlush(level > 0)
    }

    fun setPreloadFrameData(enabled: Boolean) {
        if (useArmSX2) gsSet("preload_frame_with_gs_data", "bool", if (enabled) "true" else "false")
        else NativeApp.setPreloadFrameData(enabled)
    }

    /** Nível inteiro no ARMSX2 V2; no motor padrão só liga/desliga. */
    fun setTextureInsideRt(level: Int) {
        // Negative levels count as off on the default engine.
        if (useArmSX2) gsSet("UserHacks_TextureInsideRt", "int", level.toString())
        else NativeApp.setTextureInsideRt(level > 0)
    }

    fun setCPUFramebufferConversion(enabled: Boolean) {
        if (useArmSX2) gsSet("UserHacks_CPU_FB_Conversion", "bool", if (enabled) "true" else "false")
        else NativeApp.setCPUFramebufferConversion(enabled)
    }

    fun setAlignSprite(enabled: Boolean) {
        if (useArmSX2) gsSet("UserHacks_align_sprite_X", "bool", if (enabled) "true" else "false")
        else NativeApp.setAlignSprite(enabled)
    }

    private const val TAG_SS = "SaveStateChain"
    private const val MAJOR_DEFAULT_ENGINE = 0x9a28
    private const val MAJOR_OLD_ARMSX2 = 0x9a54
    private const val GS = "EmuCore/GS"

    /** Define o memory card do slot no ARMSX2 V2 e grava no ini. */
    fun setMemoryCardSlot(context: Context, slot: Int, filename: String) {
        val prefix = "Slot$slot"
        if (useArmSX2) {
            try {
                kr.co.iefriends.pcsx2v2.NativeApp.setSetting("MemoryCards", "${prefix}_Filename", "string", filename)
                kr.co.iefriends.pcsx2v2.NativeApp.setSetting("MemoryCards", "${prefix}_Enable", "bool", (filename.isNotEmpty()).toString())
            } catch (e: Exception) {}
        }
        if (useArmSX2) {
            try {
                kr.co.iefriends.pcsx2v2.NativeApp.setSetting("MemoryCards", "${prefix}_Filename", "string", filename)
                kr.co.iefriends.pcsx2v2.NativeApp.setSetting("MemoryCards", "${prefix}_Enable", "bool", (filename.isNotEmpty()).toString())
            } catch (e: Exception) {}
        }
        
        // The ini is written for both engines. An empty filename stores Enable = false.
        writeIniMemoryCard(context, slot, filename)
    }

    /** Nome do memory card do slot lido da seção [MemoryCards] do ini;
     *  sem entrada, "Mcd001.ps2" (slot 1) ou "Mcd002.ps2". */
    fun getMemoryCardSlotFilename(context: Context, slot: Int): String {
        // Any slot other than 1 defaults to the second card name.
        val default = if (slot == 1) "Mcd001.ps2" else "Mcd002.ps2"
        val iniFile = getIniFile(context)
        // With no external storage or no ini file, the default name is returned.
        if (iniFile == null || !iniFile.exists()) return default
        
        val lines = iniFile.readLines().toMutableList()
        val targetKey = "Slot${slot}_Filename"
        var inSection = false
        
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("[")) {
                if (inSection) return default // saiu da seção sem achar a chave
                // Headers are compared after trimming, and the match is case sensitive.
                inSection = line == "[MemoryCards]"
            } else if (inSection) {
                val eqIdx = line.indexOf('=')
                // A key line with an empty value returns "" rather than the default.
                if (eqIdx > 0 && line.substring(0, eqIdx).trim() == targetKey) {
                    return line.substring(eqIdx + 1).trim()
                }
            }
        }
        return default
    }

    private fun getIniFile(context: Context): java.io.File? {
        val d = context.getExternalFilesDir(null) ?: return null
        // When useArmSX2 is false the stored engine setting still decides, so both engines can
        // share this lookup before the engine is known.
        val dir = if (useArmSX2 || AppSettings.isArmSX2Engine(AppSettings.getEmulatorEngine(context))) {
            java.io.File(d, ARMSX2V2_DATA_DIR)
        } else {
            d
        }
        // Both reads and writes use this path, so an engine switch changes which ini is read.
        return java.io.File(dir, INI_FILENAME)
    }

    private const val INI_FILENAME = "PCSX2-Android.ini"

    /** Grava nome e estado do memory card na seção [MemoryCards] do ini,
     *  criando o arquivo ou a seção se faltarem. */
    private fun writeIniMemoryCard(context: Context, slot: Int, filename: String) {
        // Without external storage nothing is written.
        val iniFile = getIniFile(context) ?: return
        val targetKey = "Slot${slot}_Filename"
        val enableKey = "Slot${slot}_Enable"
        val finalEnable = filename.isNotEmpty()
        
        // A new file holds only this slot's two keys under [MemoryCards].
        if (!iniFile.exists()) {
            iniFile.parentFile?.mkdirs()
            val sb = StringBuilder()
            sb.append("[MemoryCards]\n")
            sb.append("$targetKey = $filename\n")
            sb.append("$enableKey = $finalEnable\n")
            iniFile.writeText(sb.toString())
            return
        }
        
        val lines = iniFile.readLines().toMutableList()
        var inSection = false
        var foundFile = false
        var foundEnable = false
        var sectionEndIdx = -1
        
        for (i in lines.indices) {
            val line = lines[i].trim()
            
            if (line.startsWith("[")) {
                if (inSection) {
                    // The index of the next header marks where missing keys go. Later
                    // [MemoryCards] sections are not visited.
                    sectionEndIdx = i
                    break
                }
                inSection = line == "[MemoryCards]"
            } else if (inSection) {
                val eqIdx = line.indexOf('=')
                if (eqIdx > 0) {
                    val key = line.substring(0, eqIdx).trim()
                    if (key == targetKey) {
                        lines[i] = "$targetKey = $filename"
                        foundFile = true
                    } else if (key == enableKey) {
                        lines[i] = "$enableKey = $finalEnable"
                        foundEnable = true
                    }
                }
            }
        }
        
        // The section runs to the end of the file, so missing keys are appended there.
        if (inSection && sectionEndIdx == -1) {
            sectionEndIdx = lines.size
        }
        
        // With no [MemoryCards] section, one is appended at the end of the file.
        if (!inSection) {
            lines.add("[MemoryCards]")
            lines.add("$targetKey = $filename")
            lines.add("$enableKey = $finalEnable")
        } else {
            // Both lines are inserted at the same index, so when both are missing, Enable ends up
            // above Filename.
            if (!foundFile) lines.add(sectionEndIdx, "$targetKey = $filename")
            if (!foundEnable) lines.add(sectionEndIdx, "$enableKey = $finalEnable")
        }
        
        // The whole file is rewritten. Joining with "\n" drops any trailing newline and any "\r"
        // line endings the file had.
        iniFile.writeText(lines.joinToString("\n"))
    }
}
