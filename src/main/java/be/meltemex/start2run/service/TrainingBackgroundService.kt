/*
 * Hosts a training session in a foreground service that keeps the CPU awake while the session
 * runs. The start intent supplies the training, its type and an optional heart-rate device
 * address. These are used to build the ongoing notification and to start the session in
 * DefaultTrainingSessionService. That service reports back through the listener callbacks, which
 * push each event into a subject. Bound clients read those subjects as Flowables and send pause,
 * resume, distance and stop commands through the binder. The service stops itself when the session
 * completes or when its last client unbinds.
 */
package be.meltemex.start2run.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import be.meltemex.start2run.R
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionConnectionState
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.model.TrainingState
import be.meltemex.start2run.ui.session.activity.RunSessionActivity

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class TrainingBackgroundService : Service(), ITrainingSessionListener {
    private val binder = TrainingSessionServiceBinder()
    private lateinit var trainingSessionService: ITrainingSessionService
    /**
     * Acquired in onCreate without a timeout and released only in onDestroy, so the CPU stays
     * awake for the whole life of the service.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Behavior subjects replay their latest value, so a client that binds late still gets the
     * current session, state, segment and connection state at once.
     */
    private val trainingSessionSubject = BehaviorSubject.create<TrainingSession>()
    private val trainingStateSubject = BehaviorSubject.create<TrainingState>()
    private val trainingSegmentSubject = BehaviorSubject.create<Segment>()
    private val trainingConnectionStateSubject = BehaviorSubject.create<TrainingSessionConnectionState>()
    /**
     * A publish subject keeps no value, so only clients subscribed when the reconnect failure
     * happens receive it.
     */
    private val unableToReconnectToTreadmillSubject = PublishSubject.create<Boolean>()

    override fun onCreate() {
        Log.i(TAG, "onCreate")
        // The session service must exist and have this listener registered before onStartCommand
        // or any binder call uses the lateinit field.
        trainingSessionService = DefaultTrainingSessionService(this)
        trainingSessionService.addListener(this)


        val powerManager = this.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Start2Run:TrainingBackgroundService")
        wakeLock.acquire()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")
        val training: Training? = intent?.getParcelableExtra(EXTRA_TRAINING)
        // Falls back to OUTDOOR when the intent is null, the extra is missing or the extra is not
        // a TrainingSessionType.
        val trainingType: TrainingSessionType = (intent?.getSerializableExtra(EXTRA_TRAINING_TYPE) as? TrainingSessionType) ?: TrainingSessionType.OUTDOOR
        val hrmDeviceAddress = intent?.getStringExtra(EXTRA_DEVICE_ADDRESS)
        val notification = createNotification(training, trainingType, hrmDeviceAddress)

        // The service is promoted to the foreground before the session starts, so the notification
        // is in place once tracking begins.
        startForeground(NOTIFICATION_ID, notification)
        trainingSessionService.startTrainingSession(training, trainingType, hrmDeviceAddress)

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        trainingSessionService.destroy()
        wakeLock.release()
        stopForeground(true)
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "onBind")
        return binder
    }

    /**
     * Android calls this once all clients have unbound, so losing the last client also ends the
     * foreground state and the running session.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        stopForeground(true)
        stopSelf()
        return super.onUnbind(intent)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the most severe trim level is passed on to the session service; lower levels are
        // ignored.
        if (level == TRIM_MEMORY_COMPLETE) {
            trainingSessionService.onLowMemory()
        }
    }

    override fun onTrainingSessionChanged(session: TrainingSession) {
        trainingSessionSubject.onNext(session)
    }

    override fun onTrainingSegmentChanged(segment: Segment) {
        trainingSegmentSubject.onNext(segment)
    }

    override fun onTrainingStateChanged(trainingState: TrainingState) {
        trainingStateSubject.onNext(trainingState)
    }

    override fun onConnectionStateChanged(connectionState: TrainingSessionConnectionState) {
        trainingConnectionStateSubject.onNext(connectionState)
    }

    override fun onUnableToReconnectToTreadmill() {
        unableToReconnectToTreadmillSubject.onNext(true)
    }

    /**
     * Completion only stops the service; the session service is torn down and the wake lock is
     * released in onDestroy.
     */
    override fun onTrainingSessionCompleted() {
        stopForeground(true)
        stopSelf()
    }

    private fun createNotification(training: Training?, trainingType: TrainingSessionType, deviceAddress: String?): Notification {
        // Notification channels exist only from Android O. Low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_DEFAULT, name, importance)
            channel.description = description
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Tapping the notification reopens RunSessionActivity with the same training type and
        // device address. A null training is passed as id 0.
        val pendingIntent = PendingIntent.getActivity(this, 0, RunSessionActivity.getIntent(this, training?.id ?: 0, trainingType, deviceAddress), 0)

        return NotificationCompat.Builder(this, CHANNEL_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_training_serviceRunningTitle))
                .setContentText(getString(R.string.notification_training_serviceRunningMessage))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_DEFAULT = "default"
        private const val TAG = "TrainingSessionService"
        private const val EXTRA_TRAINING = "extraTraining"
        private const val EXTRA_TRAINING_TYPE = "trainingType"
        private const val EXTRA_DEVICE_ADDRESS = "deviceAddress"

        /**
         * Builds the start intent. The training is passed as a Parcelable and the type as a
         * Serializable, matching how onStartCommand reads them back.
         */
        fun getIntent(context: Context, training: Training?, trainingType: TrainingSessionType, deviceAddress: String?): Intent {
            return Intent(context, TrainingBackgroundService::class.java).apply {
                putExtra(EXTRA_TRAINING, training)
                putExtra(EXTRA_TRAINING_TYPE, trainingType)
                putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress)
            }
        }
    }

    /**
     * Gives bound clients direct access to this service object. Its streams use LATEST
     * backpressure, so a slow consumer skips intermediate values but always gets the newest one.
     */
    inner class TrainingSessionServiceBinder : Binder() {
        // Built on each access: the binder is created before the subjects are initialized
        val trainingStateObservable: Flowable<TrainingState>
            get() = trainingStateSubject.toFlowable(BackpressureStrategy.LATEST)
        val trainingSegmentObservable: Flowable<Segment>
            get() = trainingSegmentSubject.toFlowable(BackpressureStrategy.LATEST)
        val trainingSessionObservable: Flowable<TrainingSession>
            get() = trainingSessionSubject.toFlowable(BackpressureStrategy.LATEST)
        val trainingConnectionStateObservable: Flowable<TrainingSessionConnectionState>
            get() = trainingConnectionStateSubject.toFlowable(BackpressureStrategy.LATEST)
        val unableToReconnectToTreadmillObservable: Flowable<Boolean>
            get() = unableToReconnectToTreadmillSubject.toFlowable(BackpressureStrategy.LATEST)

        /**
         * Each command is passed directly to the session service. Its results come back through
         * the listener callbacks and the streams above, not as return values.
         */
        fun pauseTraining() {
            trainingSessionService.pauseTraining()
        }

        fun resumeTraining() {
            trainingSessionService.resumeTraining()
        }

        fun startUpdateDistanceState() {
            trainingSessionService.startUpdateDistanceState()
        }

        fun cancelUpdateDistanceState() {
            trainingSessionService.cancelUpdateDistanceState()
        }

        fun updateTrainingDistance(distanceMeter: Int) {
            trainingSessionService.updateTrainingDistance(distanceMeter)
        }

        fun stopTraining() {
            trainingSessionService.stopTrainingSession()
        }
    }


}
