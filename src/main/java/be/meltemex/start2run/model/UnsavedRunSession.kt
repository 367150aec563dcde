package be.meltemex.start2run.model

import be.meltemex.start2run.database.model.RunSessionWithWayPoints

/**
 * The "recovered" meta entry tells the two sources apart: "false" from a TrainingSession, "true"
 * from a stored record. It is added last in the map sum, so it replaces any "recovered" key
 * already in meta.
 */
data class UnsavedRunSession(
        val trainingId: Int?,
        val distance: Float,
        val effectiveTime: Long,
        val averageSpeed: Float,
        val averageHeartBeat: Float?,
        val maxHeartBeat: Int?,
        val calories: Int,
        val completed: Boolean,
        val startedAt: Long,
        val endedAt: Long,
        var traceUrl: String?,
        var rawTraceUrl: String?,
        var heartRateUrl: String?,
        val type: String,
        val wayPoints: List<UnsavedRunSessionWayPoint>,
        val meta: Map<String, String>,
        val rawWayPoints: List<RawWayPoint>,
        val coachId: Int?,
        val activeTimes: List<Pair<Long, Long?>>,
        val heartRateData: List<UnsavedHeartBeatData>,
        val heartRateZones: List<Pair<IntensityLevel, HeartBeatZone>>?,
        val segments: List<RunSessionSegment>?
) {

    companion object {
        const val TYPE_OUTDOOR = "outdoor"
        const val TYPE_INDOOR = "indoor"
    }

    /**
     * Builds a session from a live TrainingSession. All three URL fields start as null, and every
     * training type other than OUTDOOR is stored as TYPE_INDOOR.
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
            null,
            null,
            if (trainingSession.trainingType == TrainingSessionType.OUTDOOR) TYPE_OUTDOOR else TYPE_INDOOR,
            trainingSession.getWayPoints().map { UnsavedRunSessionWayPoint(it) },
            trainingSession.meta + mapOf("recovered" to "false"),
            trainingSession.getRawTrace(),
            trainingSession.coachId,
            trainingSession.getActiveTimes(),
            trainingSession.getHeartRateData(),
            trainingSession.getHeartRateZones(),
            trainingSession.getRunSessionSegments()
    )

    /**
     * Rebuilds a session from its stored record. The stored traceUrl is kept, but rawTraceUrl and
     * heartRateUrl still start as null. Heart-rate zones and segments are always non-null lists
     * here, possibly empty.
     */
    constructor(trainingSession: RunSessionWithWayPoints) : this(
            trainingSession.runSession.trainingId,
            trainingSession.runSession.distance,
            trainingSession.runSession.effectiveTime,
            trainingSession.runSession.averageSpeed,
            trainingSession.runSession.averageHeartRate,
            trainingSession.runSession.maxHeartRate,
            trainingSession.runSession.calories,
            trainingSession.runSession.completed,
            trainingSession.runSession.startedAt,
            trainingSession.runSession.endedAt,
            trainingSession.runSession.traceUrl,
            null,
            null,
            trainingSession.runSession.type,
            trainingSession.wayPoints.map { UnsavedRunSessionWayPoint(it) },
            trainingSession.meta.map { it.name to it.value }.toMap() + mapOf("recovered" to "true"),
            trainingSession.rawWayPoints.map { RawWayPoint(it) },
            trainingSession.runSession.coachId,
            trainingSession.activeTimes.map { it.startTime to it.endTime },
            trainingSession.heartRates.map { UnsavedHeartBeatData(it.heartRate, it.distance, it.time) },
            trainingSession.heartRateZones.map { it.intensityLevel to HeartBeatZone(it.min, it.max) },
            trainingSession.segments.map { RunSessionSegment(it.id, it.time, it.distance, it.intensityLevel) }
    )

}
