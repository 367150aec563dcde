/*
 * Writes PeriodType to Gson JSON as its apiValue string. On read, a JSON null or an unmatched
 * string is read as WEEKLY.
 */
package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.PeriodType
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class PeriodTypeAdapter : TypeAdapter<PeriodType>() {
    override fun write(jsonWriter: JsonWriter, value: PeriodType) {
        jsonWriter.value(value.apiValue)
    }

    override fun read(jsonReader: JsonReader): PeriodType {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return PeriodType.WEEKLY
        }

        val value = jsonReader.nextString()
        // WEEKLY is the fallback in both branches, so changing the default means editing both
        // returns.
        return PeriodType.values().find { it.apiValue == value } ?: PeriodType.WEEKLY
    }
}
