/*
 * Inserts one raw way point; the time column alone is the key, so a repeated time fails.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import be.meltemex.start2run.database.entities.RunSessionRawWayPointEntity
import io.reactivex.Completable

@Dao
interface RunSessionRawWayPointDao {

    @Insert
    fun insert(rawWayPoint: RunSessionRawWayPointEntity): Completable
}
