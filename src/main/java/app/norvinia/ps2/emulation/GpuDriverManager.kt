package app.norvinia.ps2.emulation

import android.content.Context
import android.os.Build
import android.util.Log
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.SharedPreferencesManager
import app.norvinia.ps2.settings.SettingsSaves
import kr.co.iefriends.pcsx2v2.NativeApp
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Driver Vulkan customizado por jogo.
 *
 * Os pacotes moram em `assets/gpu_drivers/`, um ZIP por driver, e a lista de compatibilidade
 * vive no JSON `assets/gpu_drivers/compatibility.json`:
 *
 *  - `devices` casa por Build.MODEL/DEVICE/SOC/MANUFACTURER e vence o match por GPU;
 *  - `gpus` casa por regex com o nome da GPU (renderer);
 *  - `blocked` (da lista e do servidor) casa pelos campos de dispositivo e/ou `match` em
 *    regex contra o renderer (`driver` limita a regra a um driver).
 *
 * Um pacote que falha neste aparelho é guardado por asset e não é mais oferecido.
 */
object GpuDriverManager {

    private const val TAG = "GpuDriverManager"

    const val EXTRA = "gpuDriver"

    private const val PREF_ENABLED = "gpu_drivers_enabled"
    private const val ASSET_DIR = "gpu_drivers"
    private const val LIST_ASSET = "$ASSET_DIR/compatibility.json"

    /** Kill switch remoto vindo do servidor. Ausente => só o JSON do assets vale. */
    private const val REMOTE_FILE = "gpu_drivers_remote.json"

    /**
     * Asset do driver pedido ao core, gravado logo antes do boot em [applyBeforeBoot] e apagado
     * quando a sessão fica estável. Se ele sobrevive até a próxima abertura, o boot anterior
     * caiu com esse driver.
     */
    private const val BOOT_MARKER = "gpu_driver_boot.marker"

    /** Asset do driver que já falhou NESTE aparelho, com o motivo e a hora. */
    private const val FAILED_FILE = "gpu_driver_failed.json"

    data class Driver(
        val id: String,
        val asset: String,
        val name: String,
        /** Padrão de [isEnabled] quando nada foi salvo (junto com o `default_on` do servidor). */
        val defaultOn: Boolean,
    )

    private class Remote(val enabled: Boolean, val defaultOn: Boolean, val blocked: JSONArray?)

    /**
     * Liga/desliga do APARELHO. Sem valor salvo, vale o `defaultOn` do driver compatível
     * e o `default_on` do servidor.
     */
    fun isEnabled(context: Context, driver: Driver? = compatibility(context).driver): Boolean {
        if (SharedPreferencesManager.contains(context, PREF_ENABLED)) {
            return SharedPreferencesManager.getBoolean(context, PREF_ENABLED, false)
        }
        /**
         * Both the driver's defaultOn and the server's default_on must be true. A missing or
         * unparsable server file counts as default_on = true.
         */
        return driver != null && driver.defaultOn && remote(context).defaultOn
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        SharedPreferencesManager.setBoolean(context, PREF_ENABLED, enabled)
    }

    /** Core com suporte a driver customizado e lista presente neste APK. */
    fun isAvailable(context: Context): Boolean =
        coreSupportsDrivers(context) && loadList(context) != null

    /** Guarda o valor `gpu_drivers` vindo do servidor (`false`, um objeto JSON ou ausente). */
    fun saveRemote(context: Context, json: String?) {
        runCatching {
            val target = File(context.filesDir, REMOTE_FILE)
            val tmp = File(context.filesDir, "$REMOTE_FILE.tmp")
            // Writing to a temp file and renaming means remote() never reads a half-written file.
            tmp.writeText(json ?: "null")
            check(tmp.renameTo(target)) { "não deu para gravar $REMOTE_FILE" }
            Log.i(TAG, "gpu_drivers do servidor: ${json ?: "ausente"}")
        }.onFailure { Log.e(TAG, "falha ao guardar gpu_drivers do servidor", it) }
    }

    private fun remote(context: Context): Remote {
        val raw = runCatching { File(context.filesDir, REMOTE_FILE).readText().trim() }.getOrNull()
        val gpu = when {
            // A bare "false" disables everything. The "null" written for an absent value, or any
            // non-object text, falls back to enabled, default on and no server blocks.
            raw == "false" -> return Remote(false, false, null)
            raw == null || !raw.startsWith("{") -> null
            else -> runCatching { JSONObject(raw) }.getOrNull()
        }
        return Remote(
            gpu?.optBoolean("enabled", true) ?: true,
            gpu?.optBoolean("default_on", true) ?: true,
            gpu?.optJSONArray("blocked"))
    }

    /** Id do driver para o jogo que está abrindo, ou vazio para o driver do sistema. */
    fun extraFor(context: Context): String {
        val compat = compatibility(context)
        // A compatible driver that is switched off yields "", which means the system driver.
        val driver = compat.driver?.takeIf { isEnabled(context, it) }
        Log.i(TAG, "abrindo jogo: ${driver?.id ?: "driver do sistema"} (${compat.why})")
        return driver?.id.orEmpty()
    }

    data class Compatibility(val driver: Driver?, val why: String)

    /** Qual driver seria usado neste aparelho, e por quê. */
    fun compatibility(context: Context): Compatibility {
        if (!coreSupportsDrivers(context)) {
            return Compatibility(null, "o core deste APK não diz se o driver abriu")
        }
        val remote = remote(context)
        if (!remote.enabled) return Compatibility(null, "desligado pelo servidor (gpu_drivers)")
        val root = loadList(context) ?: return Compatibility(null, "lista ausente neste APK")
        val drivers = root.optJSONObject("drivers")
            ?: return Compatibility(null, "lista sem drivers")
        val gpu = SettingsSaves.gpuRenderer
        /**
         * SOC_MODEL exists only from API 31. Below that soc is "", so a rule with a non-empty
         * "soc" never matches.
         */
        val soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL.orEmpty() else ""

        // 1) Aparelhos cadastrados vencem o match por GPU; regra cujo driver não resolve é pulada.
        var found: Pair<Driver, String>? = null
        /**
         * List order is priority: the first active device rule whose driver resolves wins. If its
         * driver is missing, the next rule is tried.
         */
        root.optJSONArray("devices").forEachObject { rule ->
            if (found == null && isActiveRule(rule) && deviceMatches(rule, soc)) {
                driverFor(drivers, context, rule.optString("driver"))?.let {
                    found = it to "aparelho na lista: ${rule.optString("name")}"
                }
            }
        }
        if (found == null) {
            root.optJSONArray("gpus").forEachObject { rule ->
                if (found == null && isActiveRule(rule)) {
                    // An invalid regex just skips this rule.
                    val regex = runCatching {
                        Regex(rule.optString("match"), RegexOption.IGNORE_CASE)
                    }.getOrNull()
                    if (regex != null && regex.containsMatchIn(gpu)) {
                        driverFor(drivers, context, rule.optString("driver"))?.let {
                            found = it to "GPU \"$gpu\" casa com ${rule.optString("match")}"
                        }
                    }
                }
            }
        }
        val (driver, why) = found
            ?: return Compatibility(null, "GPU \"$gpu\" (SoC \"$soc\") fora da lista")

        // 2) blocked da lista e do servidor vetam o driver encontrado.
        listOf("lista" to root.optJSONArray("blocked"), "servidor" to remote.blocked)
            .forEach { (origin, entries) ->
                entries.forEachObject { rule ->
                    if (blockMatches(rule, gpu, soc, driver.id)) {
                        // Both forEach and forEachObject are inline, so this returns from
                        // compatibility() itself. Any matching entry vetoes the driver, whether it
                        // comes from the list or the server.
                        return Compatibility(null, "bloqueado ($origin): ${rule.optString("reason")}")
                    }
                }
            }

        // 3) Pacote que já falhou neste aparelho não volta.
        if (failedAsset(context) == driver.asset) {
            return Compatibility(null, "${driver.name} já falhou neste aparelho")
        }
        return Compatibility(driver, why)
    }

    /** Id da lista vira o Driver com o asset resolvido, ou null se não existe ou não serve aqui. */
    private fun driverFor(drivers: JSONObject, context: Context, id: String): Driver? =
        drivers.optJSONObject(id)
            ?.takeIf { Build.VERSION.SDK_INT >= it.optInt("minApi", 0) }
            ?.let {
                // name falls back to the id, and defaultOn is false when absent.
                Driver(id, it.optString("asset"), it.optString("name", id), it.optBoolean("defaultOn"))
            }
            ?.takeIf { it.asset.isNotEmpty() && assetExists(context, it.asset) }

    /**
     * Todo campo de dispositivo presente na regra precisa bater com o Build; regra sem
     * nenhum desses campos não casa.
     */
    private fun deviceMatches(rule: JSONObject, soc: String): Boolean {
        val knobs = listOf(
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "soc" to soc,
            "manufacturer" to Build.MANUFACTURER,
        ).filter { rule.has(it.first) }
        // Fields are ANDed and compared ignoring case. A rule with model and device must match
        // both.
        return knobs.isNotEmpty() && knobs.all { (key, value) -> rule.optString(key).equals(value, true) }
    }

    /**
     * Entrada do blocked: campo de dispositivo casa pelo Build, `match` é regex no renderer,
     * `driver` limita a regra a um driver.
     */
    private fun blockMatches(
        rule: JSONObject,
        gpu: String,
        soc: String,
        driver: String,
    ): Boolean {
        val hasDevice = listOf("model", "device", "soc", "manufacturer").any(rule::has)
        val match = rule.optString("match")
        val ruleDriver = rule.optString("driver")
        // An entry with no device field, match or driver is ignored, so an empty object cannot
        // block every driver.
        if (!hasDevice && match.isEmpty() && ruleDriver.isEmpty()) {
            return false
        }
        // With driver set, the entry only vetoes that id. For example, {"driver":"x"} alone blocks
        // x on every device.
        if (ruleDriver.isNotEmpty() && !ruleDriver.equals(driver, ignoreCase = true)) {
            return false
        }
        if (match.isNotEmpty()) {
            val cond = runCatching {
                Regex(match, RegexOption.IGNORE_CASE)
            }.getOrNull()
            if (cond == null) {
                Log.w(TAG, "regex inválida em blocked: $match")
                // An invalid regex does not block.
                return false
            }
            if (!cond.containsMatchIn(gpu)) return false
        }
        // Every condition present must hold: driver, match and device fields together.
        return !hasDevice || deviceMatches(rule, soc)
    }

    /**
     * Antes do boot: se o marcador do boot anterior sobreviveu, marca aquele pacote como falho,
     * avisa [onBootCrashDetected] e não usa driver. Senão instala o driver [id] (se ainda for
     * o compatível) e faz o pedido ao core, forçando Vulkan nesta sessão.
     */
    fun applyBeforeBoot(context: Context, id: String?, onBootCrashDetected: (String) -> Unit): Driver? {
        val marker = File(context.filesDir, BOOT_MARKER)
        // A surviving marker means the previous boot never reached onSessionStable or
        // onBootFailed. It is deleted before marking so the crash is reported only once.
        if (marker.isFile) {
            val crashed = marker.readText().trim()
            marker.delete()
            // An empty marker is dropped without blaming any package.
            if (crashed.isNotEmpty()) {
                markFailed(context, crashed, "o jogo não terminou de abrir com o driver")
                onBootCrashDetected(crashed)
                return null
            }
        }
        if (id.isNullOrEmpty()) return null
        val compat = compatibility(context)
        // Re-checks compatibility, because a server block or a recorded failure since extraFor
        // must still win.
        val driver = compat.driver?.takeIf { it.id == id } ?: return null
        val dir = install(context, driver) ?: return null
        val meta = runCatching { JSONObject(File(dir, "meta.json").readText()) }.getOrNull()
        if (meta == null) {
            Log.w(TAG, "${driver.id}: pacote sem meta.json")
            return null
        }
        val libraryName = meta.optString("libraryName").takeIf { it.isNotBlank() }
        if (libraryName == null) {
            Log.w(TAG, "${driver.id}: meta.json sem libraryName")
            return null
        }
        // meta.json can ask for a higher API than the list entry did; both are enforced.
        if (Build.VERSION.SDK_INT < meta.optInt("minApi", 0)) {
            Log.w(TAG, "${driver.id}: pede Android API ${meta.optInt("minApi")}")
            return null
        }
        val cacheDir = File(dir, "cache").apply { mkdirs() }
        return runCatching {
            // Marca antes do pedido, para um crash no boot ser atribuído a este pacote.
            marker.writeText(driver.asset)
            NativeApp.renderVulkan()
            // Both directory paths are passed with a trailing "/".
            NativeApp.setCustomVulkanDriver(
                dir.absolutePath + "/", libraryName, cacheDir.absolutePath + "/",
                context.applicationInfo.nativeLibraryDir)
            Log.i(TAG, "pedido ao core: ${driver.name} ($libraryName), Vulkan forçado nesta sessão (${compat.why})")
            driver
        }.getOrElse {
            // Dropping the marker keeps a failed request from being blamed as a boot crash on the
            // next launch.
            File(context.filesDir, BOOT_MARKER).delete()
            Log.e(TAG, "setCustomVulkanDriver falhou", it)
            null
        }
    }

    /** Confere o status do core depois do boot; qualquer coisa fora de `ok:` marca o pacote como falho. */
    fun statusAfterBoot(context: Context, driver: Driver): Boolean {
        val status = runCatching { NativeApp.getCustomVulkanDriverStatus() }.getOrNull().orEmpty()
        Log.i(TAG, "status do core: '$status'")
        if (status.startsWith("ok:")) return true
        // An empty status, including one where the status call throws, is recorded as "core did
        // not receive the request".
        markFailed(context, driver.asset, status.ifEmpty { "o core não recebeu o pedido" })
        return false
    }

    /**
     * A VM caiu no boot. O driver só é culpado se o core deixou algum status; retorna se
     * o pacote foi marcado como falho.
     */
    fun onBootFailed(context: Context, driver: Driver): Boolean {
        // Cleared here so the next launch does not mark the same package a second time.
        File(context.filesDir, BOOT_MARKER).delete()
        val status = runCatching { NativeApp.getCustomVulkanDriverStatus() }.getOrNull().orEmpty()
        Log.w(TAG, "a VM caiu no boot com ${driver.name}; status do core: '$status'")
        // No status means the core never handled the request, so the driver is not blamed.
        if (status.isEmpty()) return false
        markFailed(context, driver.asset, "a VM não subiu com o driver ($status)")
        return true
    }

    /** Sessão estável: o boot com o driver terminou, apaga o marcador. */
    fun onSessionStable(context: Context) {
        File(context.filesDir, BOOT_MARKER).delete()
    }

    /** Se o core deste APK tem suporte a driver customizado (`R.bool.gpu_drivers_core`). */
    private fun coreSupportsDrivers(context: Context): Boolean =
        context.resources.getBoolean(R.bool.gpu_drivers_core)

    // --- pacotes que falharam, por asset ---------------------------------------------------

    private fun markFailed(context: Context, asset: String, reason: String) {
        Log.w(TAG, "$asset falhou: $reason — aparelho sem compatibilidade para este pacote")
        runCatching {
            File(context.filesDir, FAILED_FILE).writeText(
                JSONObject()
                    .put("asset", asset)
                    .put("reason", reason)
                    .put("time", System.currentTimeMillis())
                    .toString())
        }
    }

    /**
     * Only one failed asset is kept, because markFailed overwrites the file. A later failure of
     * another package re-enables the earlier one.
     */
    private fun failedAsset(context: Context): String? = runCatching {
        JSONObject(File(context.filesDir, FAILED_FILE).readText()).optString("asset")
    }.getOrNull()

    private fun loadList(context: Context): JSONObject? = runCatching {
        context.assets.open(LIST_ASSET).bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()

    private fun assetExists(ctx: Context, asset: String): Boolean =
        runCatching {
            ctx.assets.list(ASSET_DIR)?.contains(asset) == true
        }.getOrDefault(false)

    /** `enabled` ausente = ligado; regras `debugOnly` não valem. */
    private fun isActiveRule(rule: JSONObject): Boolean =
        rule.optBoolean("enabled", true) && !rule.optBoolean("debugOnly", false)

    /**
     * A null array is treated as empty, and entries that are not objects are skipped.
     */
    private inline fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
        if (this == null) return
        for (index in 0 until length()) {
            optJSONObject(index)?.let(block)
        }
    }

    /** Caminho do pacote instalado, extraindo do asset se ele mudou. */
    private fun install(context: Context, driver: Driver): File? {
        val target = File(context.filesDir, "drivers/${driver.id}")
        val asset = File(target, ".asset")
        // Reuse is decided by the asset name alone; a changed ZIP under the same name is not
        // re-extracted.
        if (asset.isFile && asset.readText() == driver.asset) return target

        val staging = File(context.filesDir, "drivers/${driver.id}.tmp").apply {
            // Clears leftovers from an interrupted extraction.
            deleteRecursively()
            mkdirs()
        }
        return runCatching {
            context.assets.open("$ASSET_DIR/${driver.asset}").use { stream ->
                ZipInputStream(stream).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { entry ->
                        val name = File(entry.name).name
                        if (!entry.isDirectory && name.isNotEmpty()) {
                            File(staging, name).outputStream()
                                .use { zip.copyTo(it) }
                            // .so files are made readable by all and writable by none.
                            if (name.endsWith(".so")) {
                                File(staging,
                                    name).setReadable(true,
                                    false)
                                File(staging, name).setWritable(false, false)
                            }
                        }
                    }
                }
            }
            // The stamp is written only after every entry is extracted, so a half-extracted
            // package is never taken as installed.
            File(staging, ".asset").writeText(driver.asset)
            // The old install is removed first, so renameTo has no existing directory in its way.
            target.deleteRecursively()
            check(staging.renameTo(target)) { "não deu para mover ${staging.name} para ${target.name}" }
            Log.i(TAG, "${driver.name} extraído em ${target.absolutePath}")
            target
        }.getOrElse {
            Log.e(TAG, "falha ao extrair ${driver.asset}", it)
            staging.deleteRecursively()
            null
        }
    }
}
