/*
 * Room access to run sessions, keyed by their start time; writes return Completable, and the
 * listing is a Flowable of sessions with their way points.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import be.meltemex.start2run.database.entities.RunSessionEntity
import be.meltemex.start2run.database.model.RunSessionWithWayPoints
import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * Implemented by the hand-kept RunSessionDao_Impl in src/main/room-impl.
 */
@Dao
interface RunSessionDao {

    @Insert
    fun insert(runSession: RunSessionEntity): Completable

    @Update
    fun update(runSession: RunSessionEntity): Completable

    /**
     * Removes one session by its started_at value; child tables declared with CASCADE on
     * started_at lose their rows as well.
     */
    @Query("delete from run_sessions where started_at = :runSessionStartedAt")
    fun delete(runSessionStartedAt: Long): Completable

    @Query("delete from run_sessions")
    fun deleteAll(): Completable

    @Query("select * from run_sessions")
    fun getRunSessions(): Flowable<List<RunSessionWithWayPoints>>
}
