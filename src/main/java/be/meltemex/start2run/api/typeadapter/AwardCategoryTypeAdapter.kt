/*
 * Writes Award.Category to Gson JSON as its apiValue string. On read, a JSON null or a string that
 * matches no apiValue becomes UNKNOWN instead of raising an error.
 */
package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.Award
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class AwardCategoryTypeAdapter : TypeAdapter<Award.Category>() {
    override fun write(jsonWriter: JsonWriter, value: Award.Category) {
        jsonWriter.value(value.apiValue)
    }

    override fun read(jsonReader: JsonReader): Award.Category {
        // The null token must be consumed here, because nextString would throw on it.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return Award.Category.UNKNOWN
        }

        val value = jsonReader.nextString()
        return Award.Category.values().find { it.apiValue == value } ?: Award.Category.UNKNOWN
    }
}
