/*
 * Wraps a Room Start2RunDatabase, built once by init and fetched through getInstance, and turns
 * model objects into the entity rows each DAO stores. Run-session child data (waypoints, raw
 * waypoints, meta, active times, heart rates, zones and segments) is tied to its session through
 * the runSessionStartedAt Long. Most methods return the DAO's Rx type unchanged, so when the work
 * runs is decided by that type and its subscriber. saveTraining calls the DAOs directly and
 * returns nothing. init must run before getInstance, or getInstance throws.
 */
package be.meltemex.start2run.database

import android.content.Context
import androidx.room.Room
import be.meltemex.start2run.database.entities.RunSessionActiveTimeEntity
import be.meltemex.start2run.database.entities.RunSessionEntity
import be.meltemex.start2run.database.entities.RunSessionHeartRateEntity
import be.meltemex.start2run.database.entities.RunSessionHeartRateZoneEntity
import be.meltemex.start2run.database.entities.RunSessionMetaEntity
import be.meltemex.start2run.database.entities.RunSessionRawWayPointEntity
import be.meltemex.start2run.database.entities.RunSessionSegmentEntity
import be.meltemex.start2run.database.entities.RunSessionWayPointEntity
import be.meltemex.start2run.database.entities.SegmentEntity
import be.meltemex.start2run.database.entities.SupportedBluetoothDeviceEntity
import be.meltemex.start2run.database.entities.TrainingEntity
import be.meltemex.start2run.database.entities.TreadmillHistoryEntity
import be.meltemex.start2run.database.model.RunSessionWithWayPoints
import be.meltemex.start2run.model.HeartBeatZone
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.RawWayPoint
import be.meltemex.start2run.model.RunSessionSegment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.service.model.gps.WayPoint
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe

/**
 * This DatabaseManager is a convenience class that hides the usage of the DAOs
 * of the database
 */
class DatabaseManager(private val database: Start2RunDatabase) {
    /**
     * map converts the emitted row into a Training only if the Maybe emits one; an empty Maybe
     * stays empty.
     */
    fun getTraining(id: Int): Maybe<Training> =
        database.trainingDao().getTraining(id).map {
            Training(it)
        }

    /**
     * Replaces a stored training. Deleting by id first keeps the following insert from meeting an
     * existing row with the same id. The method returns Unit, so any failure surfaces as an
     * exception from a DAO call.
     */
    fun saveTraining(training: Training) {
        // first delete currently saved training
        database.trainingDao().delete(training.id)

        // then insert provided training and all of it's segments
        database.trainingDao().insert(TrainingEntity(training))
        // Each segment row is given the training's id, which ties it to this training.
        database.segmentDao().insert(training.segments.map { SegmentEntity(training.id, it) })
    }

    fun getRunSessions(): Flowable<List<RunSessionWithWayPoints>> = database.runSessionDao().getRunSessions()

    /**
     * Insert and update both build a fresh RunSessionEntity from the TrainingSession, so that
     * constructor decides which fields are stored.
     */
    fun insertRunSession(trainingSession: TrainingSession): Completable =
        database.runSessionDao().insert(runSession = RunSessionEntity(trainingSession))

    fun updateRunSession(trainingSession: TrainingSession): Completable =
        database.runSessionDao().update(runSession = RunSessionEntity(trainingSession))

    /**
     * A session is identified by its start timestamp, the same runSessionStartedAt key that every
     * child-row method below uses.
     */
    fun deleteRunSession(runSessionStartedAt: Long): Completable =
        database.runSessionDao().delete(runSessionStartedAt = runSessionStartedAt)

    fun deleteRunSessions(): Completable =
        database.runSessionDao().deleteAll()

    /**
     * Waypoints are written one row per call, each tied to its session by runSessionStartedAt.
     */
    fun insertWayPoint(runSessionStartedAt: Long, wayPoint: WayPoint): Completable =
        database.runSessionWayPointDao()
            .insert(RunSessionWayPointEntity(runSessionStartedAt, wayPoint))

    /**
     * Each map entry becomes its own row with that key and value; an empty map gives the insert an
     * empty list.
     */
    fun insertRunSessionMeta(runSessionStartedAt: Long, meta: Map<String, String>): Completable =
        database.runSessionMetaDao().insert(meta.map { RunSessionMetaEntity(runSessionStartedAt, it.key, it.value) })

    /**
     * Replaces all meta for the session. andThen subscribes to the insert only after the delete
     * completes, so keys missing from the new map are removed. For example, stored {a, b} updated
     * with {a} leaves only a. If the delete fails, the insert is not run.
     */
    fun updateRunSessionMeta(runSessionStartedAt: Long, meta: Map<String, String>): Completable =
        database.runSessionMetaDao()
            .delete(runSessionStartedAt = runSessionStartedAt)
            .andThen(database.runSessionMetaDao().insert(meta.map { RunSessionMetaEntity(runSessionStartedAt, it.key, it.value) }))

    fun insertRawWayPoint(runSessionStartedAt: Long, rawWayPoint: RawWayPoint): Completable =
        database.runSessionRawWayPointDao()
            .insert(RunSessionRawWayPointEntity(runSessionStartedAt, rawWayPoint))

    fun insertRunSessionActiveTime(runSessionStartedAt: Long, startTime: Long, endTime: Long): Completable =
        database.runSessionActiveTimeDao().insert(RunSessionActiveTimeEntity(runSessionStartedAt, startTime, endTime))

    fun insertRunSessionHeartRate(runSessionStartedAt: Long, heartRate: Int, distance: Double, time: Long): Completable =
            database.runSessionHeartRateDao().insert(RunSessionHeartRateEntity(runSessionStartedAt, heartRate, distance, time))

    /**
     * Each pair becomes one row holding the intensity level and the zone's min and max; only those
     * two bounds of the HeartBeatZone are passed on.
     */
    fun insertRunSessionHeartRateZones(runSessionStartedAt: Long, heartRateZones: List<Pair<IntensityLevel, HeartBeatZone>>): Completable =
            database.runSessionHeartRateZoneDao().insert(heartRateZones.map { RunSessionHeartRateZoneEntity(runSessionStartedAt, it.first, it.second.min, it.second.max) })

    /**
     * One row per segment, built from segmentId, the session key, time, distance and
     * intensityLevel. updateRunSessionSegment builds its entity from the same fields in the same
     * order.
     */
    fun insertRunSessionSegments(runSessionStartedAt: Long, segments: List<RunSessionSegment>): Completable =
        database.runSessionSegmentDao().insert(segments.map { RunSessionSegmentEntity(it.segmentId, runSessionStartedAt, it.time, it.distance, it.intensityLevel) })

    fun updateRunSessionSegment(runSessionStartedAt: Long, runSessionSegment: RunSessionSegment): Completable =
        database.runSessionSegmentDao().update(RunSessionSegmentEntity(runSessionSegment.segmentId, runSessionStartedAt, runSessionSegment.time, runSessionSegment.distance, runSessionSegment.intensityLevel))

    fun getTreadmillHistory(): Flowable<List<TreadmillHistoryEntity>> = database.treadmillHistoryDao().getTreadmillHistory()

    /**
     * One TreadmillHistoryEntity per call pairs the device address with the time. Whether an
     * existing row for the address is replaced rests on the DAO's insert.
     */
    fun insertOrUpdateTreadmillHistory(deviceAddress: String, time: Long): Completable {
        val history = TreadmillHistoryEntity(deviceAddress, time)
        return database.treadmillHistoryDao().insert(history)
    }

    fun getSupportedBluetoothDevices(): Flowable<List<SupportedBluetoothDeviceEntity>> = database.supportedBluetoothDeviceDao().getDevices()

    /**
     * Replaces the whole device list. deleteAll completes before the insert is subscribed, so an
     * empty deviceIds list leaves the table empty.
     */
    fun insertSupportedBluetoothDevices(deviceIds: List<Long>): Completable {
        return database.supportedBluetoothDeviceDao().deleteAll()
            .andThen(database.supportedBluetoothDeviceDao().insert(deviceIds.map {
            SupportedBluetoothDeviceEntity(
                deviceId = it
            )
        }))
    }

    companion object {
        /**
         * Set only by init; null until init has run.
         */
        private var instance: DatabaseManager? = null

        /**
         * Opens the database file named start2run with every migration from version 1 through 9
         * registered. Room can then upgrade an older installed schema step by step instead of
         * failing to open it.
         */
        fun init(context: Context) {
            val database = Room.databaseBuilder(context, Start2RunDatabase::class.java, "start2run")
                .addMigrations(Migrations.MIGRATION_1_2)
                .addMigrations(Migrations.MIGRATION_2_3)
                .addMigrations(Migrations.MIGRATION_3_4)
                .addMigrations(Migrations.MIGRATION_4_5)
                .addMigrations(Migrations.MIGRATION_5_6)
                .addMigrations(Migrations.MIGRATION_6_7)
                .addMigrations(Migrations.MIGRATION_7_8)
                .addMigrations(Migrations.MIGRATION_8_9)
                .build()

            // Calling init again builds a new database and replaces the previous manager.
            this.instance = DatabaseManager(database = database)
        }

        /**
         * Returns the manager set by init. Before init has run, instance is null and this throws.
         */
        fun getInstance() =
            instance ?: throw IllegalStateException("Init must be called from the application class before calling getInstance.")
    }
}
