/*
 * Inserts one heart rate sample; a repeated session and time breaks the primary key, and the
 * insert errors.
 */
package be.meltemex.start2run.database.dao

import androidx.room.Dao
import androidx.room.Insert
import be.meltemex.start2run.database.entities.RunSessionHeartRateEntity
import io.reactivex.Completable

@Dao
interface RunSessionHeartRateDao {

    @Insert
    fun insert(heartRate: RunSessionHeartRateEntity): Completable
}
