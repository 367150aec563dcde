/*
 * Connected treadmills: getTreadmillHistory emits all rows and emits again whenever the table
 * changes, and insert overwrites a row whose key already exists.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import be.meltemex.start2run.database.entities.TreadmillHistoryEntity
import io.reactivex.Completable
import io.reactivex.Flowable

@Dao
interface TreadmillHistoryDao {

    @Query("select * from treadmill_history")
    fun getTreadmillHistory(): Flowable<List<TreadmillHistoryEntity>>

    /**
     * REPLACE keeps one row per device, so connecting again updates its last_connection_time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(history: TreadmillHistoryEntity): Completable
}
