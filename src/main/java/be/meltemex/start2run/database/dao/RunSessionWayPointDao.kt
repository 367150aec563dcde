/*
 * Inserts one way point of a run session, completing when the row is written.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import be.meltemex.start2run.database.entities.RunSessionWayPointEntity
import io.reactivex.Completable

@Dao
interface RunSessionWayPointDao {

    @Insert
    fun insert(wayPoint: RunSessionWayPointEntity): Completable
}
