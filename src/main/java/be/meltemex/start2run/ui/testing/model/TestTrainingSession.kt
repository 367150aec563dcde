/*
 * Implements ITrainingSession with values that callers set directly. Each metric getter reads the
 * matching public test field, and calculateEffectiveTime returns testEffectiveTime.
 */
package be.meltemex.start2run.ui.testing.model

import be.meltemex.start2run.model.ITrainingSession
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training

class TestTrainingSession : ITrainingSession {

    override var training: Training? = null
    override val distance: Double
        get() = testDistance
    override val currentSpeed: Float
        get() = testCurrentSpeed
    override val averageSpeed: Float
        get() = testAverageSpeed
    override val averageHeartBeat: Float?
        get() = testAverageHeartBeat
    override val maxHeartBeat: Int?
        get() = testMaxHeartBeat
    override val kcal: Int
        get() = testKcal
    /**
     * No segment data is modelled here: active and next segment are always null, and the actual
     * value is always 0.
     */
    override val activeSegment: Segment?
        get() = null
    override val activeSegmentActualValue: Int
        get() = 0
    override val nextSegment: Segment?
        get() = null

    var testDistance: Double = 0.0
    var testCurrentSpeed: Float = 0f
    var testAverageSpeed: Float = 0f
    /**
     * Non-null with a default of 0, so the nullable heart-beat getters above never return null.
     */
    var testAverageHeartBeat: Float = 0f
    var testMaxHeartBeat: Int = 0
    var testEffectiveTime: Int = 0
    var testKcal: Int = 0

    override fun calculateEffectiveTime(): Int {
        return testEffectiveTime
    }
}
