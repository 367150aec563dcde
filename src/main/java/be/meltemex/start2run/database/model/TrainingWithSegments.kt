/*
 * Room query result that pairs a training row with every segments row whose trainingId equals the
 * training's id.
 */
package be.meltemex.start2run.database.model

import androidx.room.Embedded
import androidx.room.Relation
import be.meltemex.start2run.database.entities.SegmentEntity
import be.meltemex.start2run.database.entities.TrainingEntity

data class TrainingWithSegments(
    @Embedded val training: TrainingEntity,
    @Relation(parentColumn = "id", entityColumn = "trainingId") val segments: List<SegmentEntity>
)
