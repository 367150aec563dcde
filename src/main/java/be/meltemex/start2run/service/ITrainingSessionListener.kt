/*
 * Callback contract between the session engine and its listeners: the engine calls these methods
 * and each listener reacts to the session's values, segment, state and connection.
 */
package be.meltemex.start2run.service

import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionConnectionState
import be.meltemex.start2run.model.TrainingState

/**
 * Receives the session engine's updates: session values, segment, state, connection and the end.
 */
interface ITrainingSessionListener {
    fun onTrainingSessionChanged(session: TrainingSession)
    fun onTrainingSegmentChanged(segment: Segment)
    fun onTrainingStateChanged(trainingState: TrainingState)
    fun onConnectionStateChanged(connectionState: TrainingSessionConnectionState)
    fun onUnableToReconnectToTreadmill()
    fun onTrainingSessionCompleted()
}
