/*
 * Inserts a session's segments as a batch and updates single segments, which Room matches by
 * primary key.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Update
import be.meltemex.start2run.database.entities.RunSessionSegmentEntity
import io.reactivex.Completable

@Dao
interface RunSessionSegmentDao {

    @Insert
    fun insert(segments: List<RunSessionSegmentEntity>): Completable

    @Update
    fun update(segment: RunSessionSegmentEntity): Completable
}
