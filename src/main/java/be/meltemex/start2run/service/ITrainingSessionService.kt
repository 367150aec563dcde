/*
 * Contract for a training session's lifecycle: starting with an optional training, a session type
 * and an optional device address, then pausing, resuming and stopping. It also covers updating
 * distance in meters, managing listeners, and releasing resources through destroy and onLowMemory.
 */
package be.meltemex.start2run.service

import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSessionType

interface ITrainingSessionService {

    fun startTrainingSession(
        training: Training?,
        trainingType: TrainingSessionType,
        deviceAddress: String?
    )

    fun resumeTraining()

    fun pauseTraining()

    fun stopTrainingSession()

    fun updateTrainingDistance(distanceMeter: Int)

    fun addListener(trainingSessionListener: ITrainingSessionListener)

    fun removeListener(trainingSessionListener: ITrainingSessionListener)

    fun destroy()

    fun startUpdateDistanceState()

    fun cancelUpdateDistanceState()

    fun onLowMemory()
}
