/*
 * Declares what a training session exposes: the training, active and next segments, speed, heart
 * rate, calories and distance.
 */
package be.meltemex.start2run.model

interface ITrainingSession {
    fun calculateEffectiveTime(): Int
    var training: Training?
    val activeSegment: Segment?
    val nextSegment: Segment?
    val activeSegmentActualValue: Int
    val currentSpeed: Float
    val averageSpeed: Float
    val maxHeartBeat: Int?
    val averageHeartBeat: Float?
    val kcal: Int
    val distance: Double
}
