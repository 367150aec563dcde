/*
 * Blocking access to stored trainings; getTraining loads a training with its segments in one
 * transaction and completes empty when no row has the id.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import be.meltemex.start2run.database.entities.TrainingEntity
import be.meltemex.start2run.database.model.TrainingWithSegments
import io.reactivex.Maybe

@Dao
interface TrainingDao {

    @Transaction
    @Query("select * from trainings where id = :id")
    fun getTraining(id: Int): Maybe<TrainingWithSegments>

    @Query("delete from trainings where id = :id")
    fun delete(id: Int)

    @Insert
    fun insert(training: TrainingEntity)
}
