/*
 * Inserts a session's heart rate zones in one call, at most one row per intensity level.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import be.meltemex.start2run.database.entities.RunSessionHeartRateZoneEntity
import io.reactivex.Completable

@Dao
interface RunSessionHeartRateZoneDao {

    @Insert
    fun insert(heartRateZones: List<RunSessionHeartRateZoneEntity>): Completable
}
