/*
 * Gson adapter between SubscriptionType and its apiValue string: write emits the constant's
 * apiValue, and read scans the constants for a match.
 */
package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.model.Subscription
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class SubscriptionTypeAdapter : TypeAdapter<Subscription.SubscriptionType>() {
    override fun write(jsonWriter: JsonWriter, value: Subscription.SubscriptionType) {
        jsonWriter.value(value.apiValue)
    }

    override fun read(jsonReader: JsonReader): Subscription.SubscriptionType {
        // A JSON null and an unknown value both read as OTHER.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull()
            return Subscription.SubscriptionType.OTHER
        }

        val value = jsonReader.nextString()
        // values() is searched in declaration order, so the first constant with a matching
        // apiValue wins.
        return Subscription.SubscriptionType.values().find { it.apiValue == value } ?: Subscription.SubscriptionType.OTHER
    }
}
