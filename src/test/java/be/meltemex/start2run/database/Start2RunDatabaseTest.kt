/*
 * Exercises Start2RunDatabase through DatabaseManager with three checks. A run session and its
 * child rows, all keyed by its start time, are written, read back as one object and deleted
 * together. Saving a training twice keeps a single set of segments. A hand-built version 1
 * database file is opened and migrated with its run intact.
 */
package be.meltemex.start2run.database

import android.database.sqlite.SQLiteDatabase
import android.location.Location
import androidx.room.Room
import be.meltemex.start2run.database.entities.RunSessionEntity
import be.meltemex.start2run.model.HeartBeatZone
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.RawWayPoint
import be.meltemex.start2run.model.RunSessionSegment
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.service.model.gps.LocationStatus
import be.meltemex.start2run.service.model.gps.WayPoint
import be.meltemex.start2run.utils.location.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start2RunDatabaseTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A run session's key is its start time in milliseconds, and every child row below refers to
     * the session by this value.
     */
    private val start = 1_600_000_000_000L

    /**
     * allowMainThreadQueries lets the blocking calls run on the test thread; Room refuses that by
     * default.
     */
    private val database = Room.databaseBuilder(context, Start2RunDatabase::class.java, "test").allowMainThreadQueries().build()
    /**
     * This manager works on the test database above. The migration test uses the app-wide one set
     * up by DatabaseManager.init instead.
     */
    private val manager = DatabaseManager(database)

    @Test
    fun runSessionIsStoredAndReadWithItsChildrenAndDeletedWithThem() {
        val session = RunSessionEntity(7, 1500f, 600, 2.5f, null, null, 90, true, start, start + 600_000, null, "outdoor", 2)
        database.runSessionDao().insert(session).blockingAwait()
        manager.insertWayPoint(start, WayPoint(Location("gps"), LatLng(51.0, 4.0), start + 1000, false, 120)).blockingAwait()
        manager.insertRawWayPoint(start, RawWayPoint(start + 1000, 51.0, 4.0, 10.0, 2f, 5f, 3f, 90f, false,
            LocationStatus.INACCURATE, "12 m", "gps", null)).blockingAwait()
        manager.insertRunSessionMeta(start, mapOf("device" to "phone")).blockingAwait()
        manager.insertRunSessionActiveTime(start, start, start + 600_000).blockingAwait()
        manager.insertRunSessionHeartRate(start, 120, 10.0, start + 1000).blockingAwait()
        manager.insertRunSessionHeartRateZones(start, listOf(IntensityLevel.RECOVERY to HeartBeatZone(100, 130))).blockingAwait()
        manager.insertRunSessionSegments(start, listOf(RunSessionSegment(9, 0, 0.0, IntensityLevel.JOGGING))).blockingAwait()
        // Segment 9 changes from 0 and 0.0 to 300 and 800.0. The single row holding 800.0 below
        // shows it was updated in place, not added.
        manager.updateRunSessionSegment(start, RunSessionSegment(9, 300, 800.0, IntensityLevel.JOGGING)).blockingAwait()

        // blockingFirst waits for the first emission, and single() also asserts that exactly one
        // session is stored.
        val stored = manager.getRunSessions().blockingFirst().single()
        assertEquals(session, stored.runSession)
        assertEquals(LatLng(51.0, 4.0), stored.wayPoints.single().let { LatLng(it.lat, it.lon) })
        assertEquals(LocationStatus.INACCURATE, stored.rawWayPoints.single().locationStatus)
        assertEquals("phone", stored.meta.single().value)
        assertEquals(start + 600_000, stored.activeTimes.single().endTime)
        assertEquals(120, stored.heartRates.single().heartRate)
        assertEquals(IntensityLevel.RECOVERY, stored.heartRateZones.single().intensityLevel)
        assertEquals(800.0, stored.segments.single().distance, 0.0)

        manager.deleteRunSession(start).blockingAwait()
        assertTrue(manager.getRunSessions().blockingFirst().isEmpty())
        // Re-inserting the same session after the delete finds no way points, so the children went
        // with the session instead of staying under its key.
        database.runSessionDao().insert(session).blockingAwait()
        assertTrue(manager.getRunSessions().blockingFirst().single().wayPoints.isEmpty())
    }

    @Test
    fun savingATrainingAgainReplacesItAndItsSegments() {
        val segment = Segment(9, "run", LimitType.TIME, 600, IntensityLevel.JOGGING, 1)
        val training = Training(5, "Run 1", "", 1, LimitType.NONE, null, LimitType.TIME, 600, 0, null, 0, 0, listOf(segment))
        manager.saveTraining(training)
        // Saving the same training id a second time must not add another copy of segment 9; the
        // list comparison below fails on a duplicate.
        manager.saveTraining(training)

        assertEquals(listOf(segment), manager.getTraining(5).blockingGet()!!.segments)
    }

    @Test
    fun version1DatabaseIsMigratedToVersion9KeepingItsRuns() {
        // The raw file is made under the database name start2run, so DatabaseManager.init opens
        // it. mkdirs creates the databases folder, which may not exist yet.
        val file = context.getDatabasePath("start2run").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // These tables form the version 1 schema the migration starts from. run_sessions has
            // no coachId column, and run_session_way_points has no paused or heartRate column.
            execSQL("CREATE TABLE trainings (id INTEGER NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, period INTEGER NOT NULL, limitType TEXT NOT NULL, `limit` INTEGER, segmentsLimitType TEXT NOT NULL, segmentsLimit INTEGER NOT NULL, number INTEGER NOT NULL, audioIntroUrl TEXT, PRIMARY KEY(id))")
            execSQL("CREATE TABLE segments (id INTEGER NOT NULL, trainingId INTEGER NOT NULL, type TEXT NOT NULL, limitType TEXT NOT NULL, `limit` INTEGER NOT NULL, intensityLevel TEXT NOT NULL, weight INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(trainingId) REFERENCES trainings(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            execSQL("CREATE TABLE run_sessions (trainingId INTEGER, distance REAL NOT NULL, effective_time INTEGER NOT NULL, average_speed REAL NOT NULL, calories INTEGER NOT NULL, completed INTEGER NOT NULL, started_at INTEGER NOT NULL, ended_at INTEGER NOT NULL, trace TEXT, type TEXT NOT NULL, PRIMARY KEY(started_at))")
            execSQL("CREATE TABLE run_session_way_points (run_session_started_at INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, alt REAL NOT NULL, time INTEGER NOT NULL, speed REAL NOT NULL, kcal INTEGER NOT NULL, distance INTEGER NOT NULL, timePassed INTEGER NOT NULL, PRIMARY KEY(run_session_started_at, time), FOREIGN KEY(run_session_started_at) REFERENCES run_sessions(started_at) ON UPDATE NO ACTION ON DELETE CASCADE)")
            // One run and one way point at start + 1000, joined by started_at, are the data the
            // migration must keep.
            execSQL("INSERT INTO run_sessions VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf(7, 1500.0, 600, 2.5, 90, 1, start, start + 600_000, null, "outdoor"))
            execSQL("INSERT INTO run_session_way_points VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf(start, 51.0, 4.0, 10.0, start + 1000, 2.0, 1, 3, 1000))
            // Setting version writes SQLite's user_version, which Room reads to pick the
            // migrations. close releases the file before Room opens it.
            version = 1
            close()
        }

        DatabaseManager.init(context)

        val run = DatabaseManager.getInstance().getRunSessions().blockingFirst().single()
        assertEquals(start, run.runSession.startedAt)
        // Columns missing in version 1 are checked on the migrated rows: coachId and heartRate are
        // null and paused is false.
        assertNull(run.runSession.coachId)
        assertFalse(run.wayPoints.single().paused)
        assertNull(run.wayPoints.single().heartRate)
    }
}
