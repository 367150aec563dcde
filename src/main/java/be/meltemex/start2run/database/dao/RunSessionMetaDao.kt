/*
 * Stores a session's meta entries as name-value rows.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import be.meltemex.start2run.database.entities.RunSessionMetaEntity
import io.reactivex.Completable

@Dao
interface RunSessionMetaDao {

    @Insert
    fun insert(meta: List<RunSessionMetaEntity>): Completable

    /**
     * Removes every meta row of one session and keeps the session row itself.
     */
    @Query("delete from run_session_meta where run_session_started_at = :runSessionStartedAt")
    fun delete(runSessionStartedAt: Long): Completable
}
