/*
 * Holds a run session together with its child rows for Room. The session's own columns are
 * embedded. Room fills each list by matching the child's run_session_started_at to the session's
 * started_at.
 */
package be.meltemex.start2run.database.model

import androidx.room.Embedded
import androidx.room.Relation
import be.meltemex.start2run.database.entities.RunSessionActiveTimeEntity
import be.meltemex.start2run.database.entities.RunSessionEntity
import be.meltemex.start2run.database.entities.RunSessionHeartRateEntity
import be.meltemex.start2run.database.entities.RunSessionHeartRateZoneEntity
import be.meltemex.start2run.database.entities.RunSessionMetaEntity
import be.meltemex.start2run.database.entities.RunSessionRawWayPointEntity
import be.meltemex.start2run.database.entities.RunSessionSegmentEntity
import be.meltemex.start2run.database.entities.RunSessionWayPointEntity

data class RunSessionWithWayPoints(
    @Embedded val runSession: RunSessionEntity,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val wayPoints: List<RunSessionWayPointEntity>,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val meta: List<RunSessionMetaEntity>,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val rawWayPoints: List<RunSessionRawWayPointEntity>,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val activeTimes: List<RunSessionActiveTimeEntity>,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val heartRates: List<RunSessionHeartRateEntity>,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val heartRateZones: List<RunSessionHeartRateZoneEntity>,
    @Relation(parentColumn = "started_at", entityColumn = "run_session_started_at") val segments: List<RunSessionSegmentEntity>,
)
