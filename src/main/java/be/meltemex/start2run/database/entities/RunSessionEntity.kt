/*
 * Each row is a recorded run session, keyed by its start timestamp, which child tables reference
 * through run_session_started_at. The fields must match the table rebuilt in MIGRATION_7_8, or
 * Room's schema check fails after migration. Nullable fields cover sessions without a training,
 * heart rate data or coach.
 */
package be.meltemex.start2run.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionType

@Entity(tableName = "run_sessions")
data class RunSessionEntity(
    val trainingId: Int?,
    val distance: Float,
    @ColumnInfo(name = "effective_time")
    val effectiveTime: Long,
    @ColumnInfo(name = "average_speed")
    val averageSpeed: Float,
    @ColumnInfo(name = "average_heart_rate")
    val averageHeartRate: Float?,
    @ColumnInfo(name = "max_heart_rate")
    val maxHeartRate: Int?,
    val calories: Int,
    val completed: Boolean,
    @PrimaryKey
    @ColumnInfo(name = "started_at")
    val startedAt: Long,
    @ColumnInfo(name = "ended_at")
    val endedAt: Long,
    @ColumnInfo(name = "trace")
    val traceUrl: String?,
    val type: String,
    @ColumnInfo(name = "coach_id")
    val coachId: Int?
) {
    /**
     * The constructor converts a TrainingSession. trainingId is null when no training is attached.
     * Distance is narrowed to Float and effective time to Long, and the trace is always null. Only
     * OUTDOOR sessions store "outdoor"; every other type stores "indoor".
     */
    constructor(trainingSession: TrainingSession) : this(
        trainingSession.training?.id,
        trainingSession.distance.toFloat(),
        trainingSession.calculateEffectiveTime().toLong(),
        trainingSession.averageSpeed,
        trainingSession.averageHeartBeat,
        trainingSession.maxHeartBeat,
        trainingSession.kcal,
        trainingSession.isCompleted,
        trainingSession.startTime,
        trainingSession.endTime,
        null,
        if (trainingSession.trainingType == TrainingSessionType.OUTDOOR) "outdoor" else "indoor",
        trainingSession.coachId
    )
}
