/*
 * Writes the nullable User.Gender to Gson JSON as its apiValue string. A null value is written as
 * JSON null, and a JSON null reads back as null.
 */
package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.User
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class GenderTypeAdapter : TypeAdapter<User.Gender?>() {
    override fun write(jsonWriter: JsonWriter, value: User.Gender?) {
        jsonWriter.value(value?.apiValue)
    }

    override fun read(jsonReader: JsonReader): User.Gender? {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return null
        }

        val value = jsonReader.nextString()
        // A string that matches no apiValue also gives null, so callers cannot tell an unknown
        // gender from a missing one.
        return User.Gender.values().find { it.apiValue == value }
    }
}
