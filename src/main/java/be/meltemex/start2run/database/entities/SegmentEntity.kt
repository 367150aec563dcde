/*
 * Stores the Segment model as a flat row of the segments table, linked to its training through
 * trainingId.
 */
package be.meltemex.start2run.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.Segment

/**
 * A segment of a stored training; deleting the training deletes its segments.
 */
@Entity(
    tableName = "segments",
    foreignKeys = [ForeignKey(
        entity = TrainingEntity::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("trainingId"),
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * id alone is the primary key and is not combined with trainingId, so a given segment id can be
 * stored only once across all trainings.
 */
data class SegmentEntity(
    @PrimaryKey val id: Int,
    val trainingId: Int,
    val type: String,
    val limitType: LimitType,
    val limit: Int,
    val intensityLevel: IntensityLevel,
    val weight: Int
) {
    // Copies every field of the Segment and adds the owning training's id, which comes from the
    // caller.
    constructor(trainingId: Int, segment: Segment) : this(
        segment.id,
        trainingId,
        segment.type,
        segment.limitType,
        segment.limit,
        segment.intensityLevel,
        segment.weight
    )
}
