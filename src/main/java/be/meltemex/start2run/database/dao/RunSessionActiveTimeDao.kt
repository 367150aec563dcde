/*
 * Room returns a deferred Completable from insert, which writes only when subscribed. A duplicate
 * (session, start time) key replaces the existing row.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import be.meltemex.start2run.database.entities.RunSessionActiveTimeEntity
import io.reactivex.Completable

@Dao
interface RunSessionActiveTimeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(activeTime: RunSessionActiveTimeEntity): Completable
}
