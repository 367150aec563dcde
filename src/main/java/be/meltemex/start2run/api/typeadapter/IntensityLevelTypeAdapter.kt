/*
 * Writes IntensityLevel to Gson JSON as its apiValue string. On read, JOGGING is used whenever the
 * JSON holds null or a string that matches no level.
 */
package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.IntensityLevel
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class IntensityLevelTypeAdapter : TypeAdapter<IntensityLevel>() {
    override fun write(jsonWriter: JsonWriter, value: IntensityLevel) {
        jsonWriter.value(value.apiValue)
    }

    override fun read(jsonReader: JsonReader): IntensityLevel {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return IntensityLevel.JOGGING
        }

        val value = jsonReader.nextString()
        // find scans values() in declaration order and returns the first level whose apiValue
        // equals the string. JOGGING is used only when none matches.
        return IntensityLevel.values().find { it.apiValue == value } ?: IntensityLevel.JOGGING
    }
}
