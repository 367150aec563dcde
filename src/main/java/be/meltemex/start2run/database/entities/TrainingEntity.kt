/*
 * Maps a training onto a Room row in the "trainings" table; the secondary constructor builds that
 * row from a Training model, field by field.
 */
package be.meltemex.start2run.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.Training

@Entity(tableName = "trainings")
data class TrainingEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val description: String,
    val period: Int,
    val limitType: LimitType,
    val limit: Int?,
    val segmentsLimitType: LimitType,
    val segmentsLimit: Int,
    val number: Int,
    val audioIntroUrl: String?
) {
    /**
     * Arguments are passed by position, so their order must follow the primary constructor;
     * training.audioIntro lands in audioIntroUrl.
     */
    constructor(training: Training) : this(
        training.id,
        training.name,
        training.description,
        training.period,
        training.limitType,
        training.limit,
        training.segmentsLimitType,
        training.segmentsLimit,
        training.number,
        training.audioIntro
    )
}
