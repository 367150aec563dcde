package be.meltemex.start2run.api.typeadapter

import be.meltemex.start2run.api.model.UpdateHeartRateBpmRequest
import be.meltemex.start2run.model.Subscription
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class TypeAdaptersTest {
    // Registered as SerializationHelper registers them
    private val gson = GsonBuilder()
        .registerTypeAdapter(Subscription.SubscriptionType::class.java, SubscriptionTypeAdapter())
        .registerTypeAdapter(UpdateHeartRateBpmRequest::class.java, HeartRateRequestTypeAdapter())
        .create()

    @Test
    fun subscriptionOfTheUserSurvivesARoundTrip() {
        val json = """{"bundle":{"id":3,"name":"Plus","description":"All plans","google_product_ids":""" +
                """{"yearly":{"hme":"plus_year"},"monthly":{"hme":"plus_month"}},"coach_ids":[1,2],"in_onboarding":true},""" +
                """"type":"google","product_id":"plus_year","ended_at":null}"""

        val subscription = gson.fromJson(json, Subscription::class.java)

        assertEquals(Subscription.SubscriptionType.GOOGLE, subscription.type)
        assertEquals("plus_year", subscription.bundle.productIdYear)
        assertEquals(subscription, gson.fromJson(gson.toJson(subscription), Subscription::class.java))
        assertEquals(Subscription.SubscriptionType.OTHER, gson.fromJson("\"voucher\"", Subscription.SubscriptionType::class.java))
    }

    @Test
    fun heartRateRequestSendsNullsSoTheStoredValuesAreCleared() {
        assertEquals(
            """{"rest_heartbeat":null,"max_heartbeat":190,"heartbeat_zones":null}""",
            gson.toJson(UpdateHeartRateBpmRequest(minBpm = null, maxBpm = 190, zones = null))
        )
    }
}
