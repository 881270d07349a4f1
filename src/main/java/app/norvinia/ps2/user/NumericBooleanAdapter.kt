/*
 * Gson adapter that reads booleans sent as JSON booleans, numbers or strings and writes them back
 * as JSON booleans.
 */
package app.norvinia.ps2.user

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal object NumericBooleanAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.value(value)
    }

    override fun read(reader: JsonReader): Boolean {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                false
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // Any nonzero integer is true, for example 2 or -1.
            JsonToken.NUMBER -> reader.nextInt() != 0
            JsonToken.STRING -> {
                // After trimming and lowercasing, only "1" or "true" count, so " TRUE " is true
                // and "yes" is false.
                when (reader.nextString().trim().lowercase()) {
                    "1", "true" -> true
                    else -> false
                }
            }
            else -> {
                // Arrays and objects are skipped whole and read as false.
                reader.skipValue()
                false
            }
        }
    }
}
