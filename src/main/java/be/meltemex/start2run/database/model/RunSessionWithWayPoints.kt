package be.meltemex.start2run.database.model

import be.meltemex.start2run.database.entities.RunSessionActiveTimeEntity
import be.meltemex.start2run.database.entities.RunSessionEntity
import be.meltemex.start2run.database.entities.RunSessionHeartRateEntity
import be.meltemex.start2run.database.entities.RunSessionHeartRateZoneEntity
import be.meltemex.start2run.database.entities.RunSessionMetaEntity
import be.meltemex.start2run.database.entities.RunSessionRawWayPointEntity
import be.meltemex.start2run.database.entities.RunSessionSegmentEntity
import be.meltemex.start2run.database.entities.RunSessionWayPointEntity

/**
 * Carries one run session together with its way points, raw way points, meta, active times, heart
 * rates, heart rate zones and segments, so callers get the whole run as one value.
 */
data class RunSessionWithWayPoints(
    val runSession: RunSessionEntity,
    val wayPoints: List<RunSessionWayPointEntity>,
    val meta: List<RunSessionMetaEntity>,
    val rawWayPoints: List<RunSessionRawWayPointEntity>,
    val activeTimes: List<RunSessionActiveTimeEntity>,
    val heartRates: List<RunSessionHeartRateEntity>,
    val heartRateZones: List<RunSessionHeartRateZoneEntity>,
    val segments: List<RunSessionSegmentEntity>,
)
