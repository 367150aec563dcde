/*
 * Writes LimitType to Gson JSON as its apiValue string. On read, a JSON null or an unmatched
 * string is read as NONE, so unknown strings do not raise an error.
 */
package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.LimitType
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class LimitTypeTypeAdapter: TypeAdapter<LimitType>() {
    override fun write(jsonWriter: JsonWriter, value: LimitType) {
        jsonWriter.value(value.apiValue)
    }

    override fun read(jsonReader: JsonReader): LimitType {
        // The token is checked with peek first, because nextString rejects a NULL token.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return LimitType.NONE
        }

        val value = jsonReader.nextString()
        return LimitType.values().find { it.apiValue == value } ?: LimitType.NONE
    }
}
