package be.meltemex.start2run.model

/**
 * A heart rate sample taken during a run: distance in meters, time in millis.
 */
data class UnsavedHeartBeatData(
    val heartRate: Int,
    val distance: Double,
    val time: Long
)
