package app.norvinia.ps2.utils

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Client of a translation service with the LibreTranslate API (`POST /translate` with q, source,
 * target, format; answer `{"translatedText": ...}`). Translates into the device language and keeps
 * the results for the process. The service address comes from the system property
 * `norvinia.translate.url`.
 */
object LibreTranslator {
    private const val TAG = "LibreTranslator"
    private val cache = ConcurrentHashMap<String, String>()

    private val serviceUrl: String
        get() = System.getProperty("norvinia.translate.url") ?: "http://127.0.0.1:8089/translate"

    fun getCachedTranslation(text: String): String? = cache[cacheKey(text, Locale.getDefault().language)]

    private fun cacheKey(text: String, language: String): String = "$language\n$text"

    /** The translated text; the original when the service cannot be reached or answers badly. */
    suspend fun translate(text: String): String {
        val target = Locale.getDefault().language
        val key = cacheKey(text, target)
        cache[key]?.let { return it }
        val result = withContext(Dispatchers.IO) {
            runCatching { request(text, target) }
                .onFailure { Log.w(TAG, "translation failed", it) }
                .getOrNull()
        }
        return if (result.isNullOrBlank()) text else result.also { cache[key] = it }
    }

    private fun request(text: String, target: String): String? {
        val body = JsonObject().apply {
            addProperty("q", text)
            addProperty("source", "auto")
            addProperty("target", target)
            addProperty("format", "text")
        }.toString()
        val connection = URL(serviceUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) return null
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JsonParser.parseString(answer).asJsonObject
            return json.get("translatedText")?.takeIf { !it.isJsonNull }?.asString
        } finally {
            connection.disconnect()
        }
    }
}
