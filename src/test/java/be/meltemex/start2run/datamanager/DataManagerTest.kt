/*
 * Drives the data layer end to end in one test: it registers and logs in a user, reads the first
 * training of the first scheme, saves a run tied to that training and reads it back. Every call is
 * blocked on with blockingGet or blockingFirst, so the steps run in order and each one relies on
 * the state the previous one left.
 */
package be.meltemex.start2run.datamanager

import be.meltemex.start2run.AppTest
import be.meltemex.start2run.model.UnsavedHeartBeatData
import be.meltemex.start2run.model.UnsavedRunSession
import be.meltemex.start2run.model.UnsavedRunSessionWayPoint
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The data layer as the app joins it (DataManager, ApiManager, the caches) against the backend stand-in.
 */
class DataManagerTest : AppTest() {

    @Test
    fun newUserLogsInReadsAPlanAndSavesARun() {
        DataManager.register("Lies", "Jacobs", "lies@example.com", "secret123").blockingGet()
        DataManager.logIn("lies@example.com", "secret123").blockingGet()
        assertEquals("Lies", DataManager.getUserOnce().blockingGet().firstName)

        // Takes the first scheme of the first category from the first emission, so an empty
        // category or scheme list makes first() throw.
        val scheme = DataManager.getSchemeCategories().blockingFirst().first().schemes.first()
        val training = DataManager.getSchemeDetail(scheme.id).blockingGet().trainings.first()
        assertEquals("Walk and jog" to 4, training.name to training.segments.size)

        val start = 1_700_000_000_000L
        // The run lasts 900 000 ms, which matches its 900 s duration. It has one way point and one
        // heart-beat sample, each one second after the start, so the read-back below can use
        // single().
        val run = UnsavedRunSession(training.id, 1200f, 900, 1.3f, 140f, 160, 80, true, start, start + 900_000,
            null, null, null, UnsavedRunSession.TYPE_OUTDOOR,
            listOf(UnsavedRunSessionWayPoint(51.05, 3.72, 8.0, start + 1000, false, 1.3f, 140)),
            emptyMap(), emptyList(), null, listOf(start to start + 900_000),
            listOf(UnsavedHeartBeatData(140, 1.3, start + 1000)), null, null)
        val saved = DataManager.saveRunSession(run).blockingGet()

        val readBack = DataManager.getSavedRunOverviewData(saved.id).blockingGet()
        assertEquals(training.id, readBack.runSession.training?.id)
        assertEquals(1200f, readBack.runSession.distance)
        // A delta of 0.0 requires the latitude to come back exactly as it was saved.
        assertEquals(51.05, readBack.runSessionWayPoints!!.single().latitude, 0.0)
        assertEquals(140, readBack.heartRateTraceData!!.data.single().heartRate)
    }
}
