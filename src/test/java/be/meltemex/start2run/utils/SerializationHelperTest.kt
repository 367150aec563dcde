package be.meltemex.start2run.utils

import be.meltemex.start2run.model.ActiveTime
import be.meltemex.start2run.model.ApiWayPointDate
import be.meltemex.start2run.model.HeartBeatData
import be.meltemex.start2run.model.HeartRateTraceData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerializationHelperTest {

    @Test
    fun heartRateTraceReadsBackAsItWasUploaded() {
        val gson = SerializationHelper.provideSerializer()
        val trace = HeartRateTraceData(
            null, null,
            listOf(ActiveTime("2021-05-01T10:00:00.000+02:00", "2021-05-01T10:30:00.000+02:00")),
            listOf(HeartBeatData(150, 1234.5, ApiWayPointDate(1619856123456L)))
        )

        val readBack = gson.fromJson(gson.toJson(trace), HeartRateTraceData::class.java)

        assertEquals(1619856123456L, readBack.data.single().time)
        assertEquals(trace, readBack)
    }
}
