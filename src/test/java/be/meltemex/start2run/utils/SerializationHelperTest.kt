/*
 * Checks the app's Gson serializer on three models. A heart-rate trace must read back equal after
 * a write. Subscription JSON must map its type and nested product ids, while an unknown type
 * string reads as OTHER. The heart-rate request must write its null fields explicitly.
 */
package be.meltemex.start2run.utils

import be.meltemex.start2run.api.model.UpdateHeartRateBpmRequest
import be.meltemex.start2run.model.ActiveTime
import be.meltemex.start2run.model.ApiWayPointDate
import be.meltemex.start2run.model.HeartBeatData
import be.meltemex.start2run.model.HeartRateTraceData
import be.meltemex.start2run.model.Subscription
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerializationHelperTest {
    /**
     * The serializer the app provides, so the adapters and field names it sets up are the ones
     * tested.
     */
    private val gson = SerializationHelper.provideSerializer()

    @Test
    fun heartRateTraceReadsBackAsItWasUploaded() {
        val trace = HeartRateTraceData(
            null, null,
            listOf(ActiveTime("2021-05-01T10:00:00.000+02:00", "2021-05-01T10:30:00.000+02:00")),
            listOf(HeartBeatData(150, 1234.5, ApiWayPointDate(1619856123456L)))
        )

        val readBack = gson.fromJson(gson.toJson(trace), HeartRateTraceData::class.java)

        // Checked apart from full equality, so a wrong time is reported on its own.
        assertEquals(1619856123456L, readBack.data.single().time)
        assertEquals(trace, readBack)
    }

    @Test
    fun subscriptionOfTheUserIsReadAndUnknownTypesAreOther() {
        val json = """{"bundle":{"id":3,"name":"Plus","description":"All plans","google_product_ids":""" +
                """{"yearly":{"hme":"plus_year"},"monthly":{"hme":"plus_month"}},"coach_ids":[1,2],"in_onboarding":true},""" +
                """"type":"google","product_id":"plus_year","ended_at":null}"""

        val subscription = gson.fromJson(json, Subscription::class.java)

        assertEquals(Subscription.SubscriptionType.GOOGLE, subscription.type)
        // The yearly id sits nested under google_product_ids in the JSON and is read back as
        // productIdYear.
        assertEquals("plus_year", subscription.bundle.productIdYear)
        assertEquals(Subscription.SubscriptionType.OTHER, gson.fromJson("\"voucher\"", Subscription.SubscriptionType::class.java))
    }

    @Test
    fun heartRateRequestSendsNullsSoTheStoredValuesAreCleared() {
        // Gson drops null fields by default, so this output shows the serializer is set to write
        // nulls, and the property names map to snake_case keys.
        assertEquals(
            """{"rest_heartbeat":null,"max_heartbeat":190,"heartbeat_zones":null}""",
            gson.toJson(UpdateHeartRateBpmRequest(minBpm = null, maxBpm = 190, zones = null))
        )
    }
}
