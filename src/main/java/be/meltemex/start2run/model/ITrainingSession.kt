package be.meltemex.start2run.model

interface ITrainingSession {
    fun calculateEffectiveTime(): Int
    fun getTraining(): Training
    fun getActiveSegment(): Segment
    fun getNextSegment(): Segment
    fun getActiveSegmentActualValue(): Int
    fun getCurrentSpeed(): Float
    fun getAverageSpeed(): Float
    /**
     * Heart beat values may be null, so callers must handle a session without them.
     */
    fun getMaxHeartBeat(): Int?
    fun getAverageHeartBeat(): Float?
    fun getKcal(): Int
    fun getDistance(): Double
    fun setTraining(training: Training)
}
