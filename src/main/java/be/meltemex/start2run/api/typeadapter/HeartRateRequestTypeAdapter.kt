package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.api.model.UpdateHeartRateBpmRequest
import be.meltemex.start2run.model.HeartbeatZones
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Writes the heart rate fields of the user with their null values, which the default writer
 * would leave out: a null removes the stored value. The request is only ever written.
 */
internal class HeartRateRequestTypeAdapter : TypeAdapter<UpdateHeartRateBpmRequest>() {
    override fun write(jsonWriter: JsonWriter, value: UpdateHeartRateBpmRequest) {
        val serializeNulls = jsonWriter.serializeNulls
        jsonWriter.serializeNulls = true
        jsonWriter.beginObject()
        jsonWriter.name("rest_heartbeat").value(value.minBpm)
        jsonWriter.name("max_heartbeat").value(value.maxBpm)
        jsonWriter.name("heartbeat_zones")
        if (value.zones == null) jsonWriter.nullValue() else Gson().toJson(value.zones, HeartbeatZones::class.java, jsonWriter)
        jsonWriter.endObject()
        jsonWriter.serializeNulls = serializeNulls
    }

    override fun read(jsonReader: JsonReader): UpdateHeartRateBpmRequest =
        throw UnsupportedOperationException("UpdateHeartRateBpmRequest is only written")
}
