/*
 * Bundles a run session with its optional waypoints and heart rate trace.
 */
package be.meltemex.start2run.model

data class RunSessionWayPointsWrapper(
        val runSession: RunSession,
        var runSessionWayPoints: List<RunSessionWayPoint>?,
        val heartRateTraceData: HeartRateTraceData?
)
