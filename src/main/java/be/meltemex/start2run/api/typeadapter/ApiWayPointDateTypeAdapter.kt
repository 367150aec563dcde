package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.ApiWayPointDate
import be.meltemex.start2run.utils.DateTimeUtil
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class ApiWayPointDateTypeAdapter : TypeAdapter<ApiWayPointDate>() {
    override fun write(jsonWriter: JsonWriter, value: ApiWayPointDate) {
        // A time of 0 formats to null and is written as a JSON null.
        jsonWriter.value(DateTimeUtil.formatApiWayPointDate(value.time))
    }

    override fun read(jsonReader: JsonReader): ApiWayPointDate {
        // A JSON null reads as time 0, like an unparsable date.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return ApiWayPointDate(0)
        }

        return ApiWayPointDate(DateTimeUtil.parseApiWayPointDate(jsonReader.nextString()))
    }
}
