/*
 * Wraps a background Android service that is both started and bound, so callers can drive a
 * training run and receive its reactive streams. startTraining starts and binds the service. When
 * the system delivers the binder to onServiceConnected, the binder is stored and the ready
 * listener receives its five Flowables. Control calls such as pause, resume and distance updates
 * go to the stored binder and do nothing until the connection has arrived. cancelTraining and
 * stopConnection both only unbind, and the stored binder is kept afterwards.
 */
package be.meltemex.start2run.utils

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionConnectionState
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.model.TrainingState
import be.meltemex.start2run.service.TrainingBackgroundService
import be.meltemex.start2run.service.TrainingBackgroundService.TrainingSessionServiceBinder

import io.reactivex.Flowable

class TrainingSessionHelper constructor(private val application: Application) {

    /**
     * Null until onServiceConnected runs. Every forwarding method below uses a safe call on it, so
     * they are no-ops before then.
     */
    private var trainingSessionServiceBinder: TrainingSessionServiceBinder? = null
    /**
     * Must be set before the connection arrives to receive the streams. onServiceConnected reads
     * it only at that moment, and a listener set later is not handed the streams.
     */
    private var trainingSessionServiceReadyListener: TrainingServiceReadyListener? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            //do nothing
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type is ignored, leaving the stored binder and the listener
            // untouched.
            val binder = service as? TrainingSessionServiceBinder ?: return

            trainingSessionServiceBinder = binder
            trainingSessionServiceReadyListener?.onTrainingServiceReady(
                binder.trainingStateObservable,
                binder.trainingSegmentObservable,
                binder.trainingSessionObservable,
                binder.trainingConnectionStateObservable,
                binder.unableToReconnectToTreadmillObservable)
        }
    }

    interface TrainingServiceReadyListener {
        fun onTrainingServiceReady(
            stateObservable: Flowable<TrainingState>,
            segmentObservable: Flowable<Segment>,
            sessionObservable: Flowable<TrainingSession>,
            connectionStateObservable: Flowable<TrainingSessionConnectionState>,
            unableToReconnectToTreadmillObservable: Flowable<Boolean>
        )
    }

    /**
     * Adapts a Kotlin lambda into the listener interface. Each call replaces any earlier listener.
     */
    fun setTrainingServiceReadyListener(listener: (Flowable<TrainingState>,
                                                   Flowable<Segment>,
                                                   Flowable<TrainingSession>,
                                                   Flowable<TrainingSessionConnectionState>,
                                                   Flowable<Boolean>) -> Unit) {
        trainingSessionServiceReadyListener = object : TrainingServiceReadyListener {
            override fun onTrainingServiceReady(
                stateObservable: Flowable<TrainingState>,
                segmentObservable: Flowable<Segment>,
                sessionObservable: Flowable<TrainingSession>,
                connectionStateObservable: Flowable<TrainingSessionConnectionState>,
                unableToReconnectToTreadmillObservable: Flowable<Boolean>
            ) {
                listener(stateObservable, segmentObservable, sessionObservable,
                    connectionStateObservable, unableToReconnectToTreadmillObservable)
            }
        }
    }

    /**
     * The same intent, carrying the training, type and device address, is used for both calls.
     * Starting before binding keeps the service running on its own; with BIND_AUTO_CREATE alone it
     * would live only as long as the binding.
     */
    fun startTraining(training: Training? = null, trainingType: TrainingSessionType, deviceAddress: String?) {
        val bindIntent = TrainingBackgroundService.getIntent(application, training, trainingType, deviceAddress)
        application.startService(bindIntent)
        application.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun pauseTraining() {
        trainingSessionServiceBinder?.pauseTraining()
    }

    fun resumeTraining() {
        trainingSessionServiceBinder?.resumeTraining()
    }

    fun startUpdateDistanceState() {
        trainingSessionServiceBinder?.startUpdateDistanceState()
    }

    fun cancelUpdateDistanceState() {
        trainingSessionServiceBinder?.cancelUpdateDistanceState()
    }

    fun updateTrainingDistance(distanceMeter: Int) {
        trainingSessionServiceBinder?.updateTrainingDistance(distanceMeter)
    }

    fun stopTraining() {
        trainingSessionServiceBinder?.stopTraining()
    }

    /**
     * Only unbinds; no cancel call is sent to the binder.
     */
    fun cancelTraining() {
        stopService()
    }

    fun stopConnection() {
        stopService()
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not registered, for
     * example when called twice or before startTraining. The exception is swallowed so repeated
     * calls do not throw.
     */
    private fun stopService() {
        try {
            application.unbindService(serviceConnection)
        } catch (e: Exception) {
        }
    }
}
