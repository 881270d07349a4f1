package app.norvinia.ps2.settings.cheats

import android.content.Context
import android.util.Log

import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.settings.JsonFileStore

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import okhttp3.ResponseBody

import retrofit2.Call

/** Guarda, lê, edita e aplica o `.pnach` de cada jogo, e o jogo que está rodando. */
object CheatsRepository {
    private const val TAG = "Cheats"
    private const val GAMES = "games"
    private const val ENABLED = "enabled"

    /** Limite do texto baixado da comunidade. */
    private const val MAX_DOWNLOAD_BYTES = 4 * 1024 * 1024

    private val store = JsonFileStore("cheats_enabled.json")

    /** Cheats ativos no núcleo na última aplicação; -1 enquanto ninguém gravou. */
    @Volatile
    var lastActive: Int = -1
        private set

    /** `armsx2v2/cheats/<serial>_norvinia.pnach` dentro dos arquivos externos do app. */
    fun cheatsFile(context: Context, serial: String): File {
        val base = File(context.getExternalFilesDir(null), "armsx2v2")
        // Any character outside letters, digits, dot, underscore and dash becomes "_". For
        // example, "SLUS/205" becomes "SLUS_205".
        val safe = serial.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(base, "cheats"), "${safe}_norvinia.pnach")
    }

    /** O arquivo interpretado, quando existe. Falha de I/O ou conteúdo estranho dá `null`. */
    fun load(context: Context, serial: String): PnachFile? = runCatching {
        val file = cheatsFile(context, serial).takeIf { it.isFile } ?: return null
        Pnach.parse(file.readText())
    }.getOrNull()

    /**
     * Os nomes ligados deste jogo, cruzados com o arquivo: só ficam os que ainda existem nele.
     */
    fun enabled(context: Context, serial: String): Set<String> {
        val available = load(context, serial)?.names?.toSet() ?: return emptySet()
        val saved = runCatching {
            child(store.read(context.filesDir), ENABLED).getAsJsonArray(serial)
        }.getOrNull() ?: return emptySet()
        // Non-string entries and names no longer in the file are dropped.
        return saved.mapNotNull { runCatching { it.asString }.getOrNull() }
            .filterTo(mutableSetOf()) { it in available }
    }

    /** Liga estes cheats por padrão para o jogo. Falha no JSON é registrada e devolve `false`. */
    fun setEnabled(context: Context, serial: String, names: Set<String>): Boolean = runCatching {
        store.update(context.filesDir) { root ->
            val map = child(root, ENABLED)
            // child may return a detached new object, so it must be put back under the root for
            // the change to be stored.
            root.add(ENABLED, map)
            map.remove(serial)
            // An empty set removes the serial's key entirely instead of storing an empty array.
            if (names.isNotEmpty()) {
                // Sorting keeps the stored array in a stable order whatever the set's iteration
                // order.
                map.add(serial, JsonArray().apply { names.sorted().forEach { add(it) } })
            }
        }
    }.onFailure { Log.e(TAG, "falha ao gravar os ligados de $serial", it) }.getOrDefault(false)

    /** Acrescenta código digitado ou vindo da comunidade. */
    fun addCodes(context: Context, serial: String, text: String, unlabeledName: String): AddResult {
        val incoming = Pnach.parse(text)
        if (incoming.codeCount == 0) return AddResult(emptyList())
        // Os códigos sem rótulo contam como um só bloco
        val repeated = (if (incoming.unlabeled.isNotEmpty()) 1 else 0) +
                incoming.groups.count { it.codeCount > 0 }
        val (merged, added) = Pnach.merge(load(context, serial), incoming, unlabeledName)
        // When nothing is new, the file is not rewritten and every block counts as repeated.
        if (added.isEmpty()) return AddResult(emptyList(), repeated)
        if (!save(context, serial, merged)) return AddResult(emptyList(), failed = true)
        return AddResult(added, repeated - added.size)
    }

    /**
     * Baixa e acrescenta os cheats da comunidade para o jogo: pelo serial e, se não houver,
     * pelo CRC. `otherVersion` avisa quando os códigos trazem CRC diferente do jogo.
     */
    fun fetchCommunity(
        context: Context,
        serial: String,
        crc: String?,
        unlabeledName: String,
    ): FetchResult {
        val api = ApiInterface.create()
        var body: Download = download(api.getCommunityCheats(serial))
        // The CRC lookup runs only when the serial lookup returned 404. A network or size failure
        // is final and does not trigger the fallback.
        if (body is Download.NotFound && !crc.isNullOrEmpty()) {
            body = download(api.getCommunityCheatsByCrc(crc))
        }
        if (body !is Download.Text) {
            return FetchResult(
                if (body is Download.NotFound) FetchStatus.NOT_FOUND else FetchStatus.FAILED
            )
        }
        val merge = addCodes(context, serial, body.value, unlabeledName)
        if (merge.failed) return FetchResult(FetchStatus.FAILED)
        // The CRCs come from the downloaded text, not from the merged file. They are compared in
        // uppercase, so case does not matter.
        val fetchedCrcs = Pnach.parse(body.value).groups
            .mapNotNull { Pnach.value(it.lines, "norvinia_crc")?.uppercase() }
            .toSet()
        // This is false when the game's CRC is unknown or no downloaded group carries norvinia_crc.
        val otherVersion = !crc.isNullOrEmpty() && fetchedCrcs.isNotEmpty() &&
                crc.uppercase() !in fetchedCrcs
        Log.i(TAG, "$serial: ${merge.added.size} cheats da comunidade novos, " +
                "${merge.repeated} já estavam; outra versão: $otherVersion")
        return FetchResult(FetchStatus.OK, added = merge.added.size, otherVersion = otherVersion)
    }

    /** `404` é "a comunidade não tem este jogo" e não erro; o limite evita memória cheia. */
    private fun download(call: Call<ResponseBody>): Download = try {
        val response = call.execute()
        val body = response.body()
        when {
            // 404 is tested before isSuccessful, so a missing game is reported as NOT_FOUND and
            // not as FAILED.
            response.code() == 404 -> {
                response.errorBody()?.close()
                Download.NotFound
            }
            !response.isSuccessful || body == null -> {
                response.errorBody()?.close()
                Download.Failed
            }
            else -> body.use { b ->
                val text = readLimited(b.byteStream(), MAX_DOWNLOAD_BYTES)
                if (text == null) Download.Failed else Download.Text(text)
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "busca de cheats falhou", e)
        Download.Failed
    }

    /** Lê sem passar do limite; `null` avisa que a resposta passou do permitido. */
    private fun readLimited(input: InputStream, max: Int): String? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // The size is checked after each chunk, so at most max plus one 16 KiB buffer is held.
            // A body of exactly max bytes is still accepted.
            if (out.size() > max) return null
        }
        // Bytes are decoded only once the whole body is in, so a multi-byte UTF-8 character split
        // across chunks still decodes correctly.
        return out.toString(Charsets.UTF_8.name())
    }

    private sealed interface Download {
        class Text(val value: String) : Download
        object NotFound : Download
        object Failed : Download
    }

    class FetchResult(
        val status: FetchStatus,
        val added: Int = 0,
        val otherVersion: Boolean = false,
    )

    enum class FetchStatus { OK, NOT_FOUND, FAILED }

    class AddResult(
        val added: List<String>,
        val repeated: Int = 0,
        val failed: Boolean = false,
    )

    /** Apaga o cheat; falha ao gravar deixa o arquivo como estava. */
    fun remove(context: Context, serial: String, name: String): Boolean {
        val file = load(context, serial) ?: return false
        /**
         * The file is saved first. If saving fails, the enabled list is left untouched.
         */
        if (!save(context, serial, file.without(name))) return false
        setEnabled(context, serial, enabled(context, serial) - name)
        return true
    }

    /** Remove tudo do jogo e devolve o que existia. */
    fun removeAll(context: Context, serial: String): List<String> {
        val names = load(context, serial)?.names ?: emptyList()
        // The delete result is ignored, so the enabled list is cleared even if the file remains.
        cheatsFile(context, serial).delete()
        setEnabled(context, serial, emptySet())
        return names
    }

    /** Há cheats ligados para o serial lembrado por este nome de arquivo do jogo? */
    fun enableFlagFor(context: Context, gameFileName: String): Boolean {
        val serial = runCatching { child(store.read(context.filesDir), GAMES)[gameFileName]?.asString }
            .getOrNull()
        return !serial.isNullOrEmpty() && enabled(context, serial).isNotEmpty()
    }

    /**
     * Aplica no núcleo os cheats do arquivo do jogo mais `extraNames` e devolve quantos
     * ficaram ativos; valor negativo não atualiza [lastActive].
     */
    fun applyToRunningGame(
        context: Context,
        gameFileName: String?,
        serial: String,
        extraNames: List<String> = emptyList(),
    ): Int {
        // distinct keeps the first occurrence, so file names come before extraNames.
        val available = ((load(context, serial)?.names ?: emptyList()) + extraNames).distinct()
        val filePick = enabled(context, serial)
        // This is stored before applying, so enableFlagFor can find the serial from the game file
        // name later.
        gameFileName?.takeIf { it.isNotEmpty() }?.let { rememberGame(context, it, serial) }
        val active = NativeAppBridge.applyCheats(
            serial,
            available,
            filePick.toList(),
        )
        // A negative result from the core leaves the previous count in place.
        if (active >= 0) lastActive = active
        Log.i(TAG, "$serial: ${filePick.size} de ${available.size} ligados; ativos no core: $active")
        return active
    }

    /** Lembra o serial pelo nome do arquivo do jogo; não regrava se já está igual. */
    private fun rememberGame(context: Context, gameFileName: String, serial: String) {
        val recorded = runCatching { child(store.read(context.filesDir), GAMES)[gameFileName]?.asString }
            .getOrNull()
        // Skipping the write when the mapping is unchanged avoids rewriting the store on every
        // apply.
        if (recorded == serial) return
        runCatching {
            store.update(context.filesDir) { root ->
                val map = child(root, GAMES)
                map.addProperty(gameFileName, serial)
                // Re-attached for the same reason as with ENABLED: child may be a new object.
                root.add(GAMES, map)
            }
        }.onFailure { Log.e(TAG, "falha ao gravar o jogo de $serial", it) }
    }

    /** Objeto filho da chave; ausente ou de outro tipo vira objeto novo. */
    private fun child(parent: JsonObject, key: String): JsonObject =
        runCatching { parent[key]?.asJsonObject }.getOrNull() ?: JsonObject()

    /** Grava num temporário e renomeia, para não deixar arquivo pela metade; sem cheats, apaga. */
    private fun save(context: Context, serial: String, file: PnachFile): Boolean {
        return runCatching {
            val target = cheatsFile(context, serial).also { it.parentFile?.mkdirs() }
            // A file with no groups and no unlabeled codes is deleted instead of being written
            // empty.
            if (file.groups.isEmpty() && file.unlabeled.isEmpty()) {
                target.delete()
            } else {
                val temporary = File(target.parentFile, "${target.name}.writing")
                temporary.writeText(file.toText())
                // A failed rename throws inside runCatching, so save returns false.
                check(temporary.renameTo(target)) { "não deu para gravar ${target.name}" }
            }
            true
        }.onFailure { Log.e(TAG, "falha ao gravar os cheats de $serial", it) }.getOrDefault(false)
    }
}
