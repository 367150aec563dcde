package be.meltemex.start2run.model

/**
 * Progress of one training segment in a run: time in seconds, distance in meters.
 */
data class RunSessionSegment(
    val segmentId: Int,
    var time: Int,
    var distance: Double,
    val intensityLevel: IntensityLevel
)
