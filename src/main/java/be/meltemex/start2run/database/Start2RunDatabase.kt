/*
 * Room database definition that lists the twelve entity tables and exposes one DAO accessor per
 * table. Room generates the implementation, including each accessor, at build time.
 */
package be.meltemex.start2run.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import be.meltemex.start2run.database.dao.RunSessionActiveTimeDao
import be.meltemex.start2run.database.dao.RunSessionDao
import be.meltemex.start2run.database.dao.RunSessionHeartRateDao
import be.meltemex.start2run.database.dao.RunSessionHeartRateZoneDao
import be.meltemex.start2run.database.dao.RunSessionMetaDao
import be.meltemex.start2run.database.dao.RunSessionRawWayPointDao
import be.meltemex.start2run.database.dao.RunSessionSegmentDao
import be.meltemex.start2run.database.dao.RunSessionWayPointDao
import be.meltemex.start2run.database.dao.SegmentDao
import be.meltemex.start2run.database.dao.SupportedBluetoothDeviceDao
import be.meltemex.start2run.database.dao.TrainingDao
import be.meltemex.start2run.database.dao.TreadmillHistoryDao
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

/**
 * The version must equal the target of the newest migration in Migrations, here MIGRATION_8_9.
 * Changing any entity means raising this number and adding a matching migration step.
 */
@Database(
    entities = [
        TrainingEntity::class,
        RunSessionEntity::class,
        RunSessionActiveTimeEntity::class,
        RunSessionHeartRateEntity::class,
        RunSessionHeartRateZoneEntity::class,
        RunSessionSegmentEntity::class,
        RunSessionWayPointEntity::class,
        RunSessionRawWayPointEntity::class,
        RunSessionMetaEntity::class,
        SegmentEntity::class,
        TreadmillHistoryEntity::class,
        SupportedBluetoothDeviceEntity::class,
    ],
    version = 9
)
/**
 * Converters supplies the mappings for field types SQLite cannot store directly, for every entity
 * and DAO listed here.
 */
@TypeConverters(Converters::class)
abstract class Start2RunDatabase : RoomDatabase() {

    abstract fun trainingDao(): TrainingDao

    abstract fun runSessionDao(): RunSessionDao

    abstract fun runSessionActiveTimeDao(): RunSessionActiveTimeDao

    abstract fun runSessionHeartRateDao(): RunSessionHeartRateDao

    abstract fun runSessionHeartRateZoneDao(): RunSessionHeartRateZoneDao

    abstract fun runSessionSegmentDao(): RunSessionSegmentDao

    abstract fun runSessionWayPointDao(): RunSessionWayPointDao

    abstract fun runSessionRawWayPointDao(): RunSessionRawWayPointDao

    abstract fun runSessionMetaDao(): RunSessionMetaDao

    abstract fun segmentDao(): SegmentDao

    abstract fun treadmillHistoryDao(): TreadmillHistoryDao

    abstract fun supportedBluetoothDeviceDao(): SupportedBluetoothDeviceDao
}
