package app.norvinia.ps2.user

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.StringReader

/**
 * Reads localized-message args in either of two shapes:
 *   - native array of strings
 *   - JSON-encoded string of an array, e.g. "[\"DEFAULT\"]"
 * A string that can't be parsed as an array becomes a one-element list.
 */
class LocArgsTypeAdapter : TypeAdapter<List<String>>() {

    override fun write(out: JsonWriter, value: List<String>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginArray()
        value.forEach(out::value)
        out.endArray()
    }

    override fun read(reader: JsonReader): List<String>? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_ARRAY -> readArray(reader)
            JsonToken.STRING -> {
                val raw = reader.nextString()
                parseEncodedArray(raw)
            }
            else -> {
                // Numbers, booleans and objects are consumed and give null, keeping the reader in
                // step.
                reader.skipValue()
                null
            }
        }
    }

    private fun readArray(reader: JsonReader): List<String> {
        val out = mutableListOf<String>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Numbers come back as their text; a null, boolean or nested element throws, and only
            // the encoded-string path catches that.
            out += reader.nextString()
        }
        reader.endArray()
        return out
    }

    private fun parseEncodedArray(raw: String): List<String> {
        return runCatching {
            val nested = JsonReader(StringReader(raw)).apply { isLenient = true }
            // "[\"DEFAULT\"]" becomes ["DEFAULT"]; plain DEFAULT fails at beginArray and becomes
            // ["DEFAULT"] as well.
            nested.use { readArray(it) }
        }.getOrElse { listOf(raw) }
    }
}
