/*
 * Starts RefreshAudioFilesService when watched preferences change while the app process is in the
 * foreground, and publishes the audio download status through a BehaviorSubject kept in the
 * companion. Registering with ProcessLifecycleOwner ties listening to ON_START and ON_STOP, so
 * changes made while the app is in the background start nothing. Status updates arrive through
 * onProgressChanged, onLoaded and onError and are read through getAudioFilesStatusObservable or
 * getAudioFilesStatus. init must run before getInstance, or getInstance throws.
 */
package be.meltemex.start2run.utils

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import be.meltemex.start2run.service.RefreshAudioFilesService
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * This helper takes care of starting the service responsible for the download of the audio files when the following things change:
 * - the selected training
 * - the name of the user
 * - the coach audio package base url
 **/
class RefreshAudioFilesHelper private constructor(private val application: Application) : LifecycleObserver {

    init {
        // Observing from construction means no separate start call is needed; onApplicationStarted
        // runs once the process reaches the started state.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationStarted() {
        // A training value of 0 and a null or empty name or URL are ignored rather than starting a
        // download.
        PreferencesHelper.startListeningForChangesInTraining(this) { if (it != 0) refresh() }
        PreferencesHelper.startListeningForChangesInFirstName(this) { if (!it.isNullOrEmpty()) refresh() }
        PreferencesHelper.startListeningForChangesInCoachAudioPackageBaseUrl(this) { if (!it.isNullOrEmpty()) refresh() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStopped() {
        PreferencesHelper.stopListeningForChangesInTraining(this)
        PreferencesHelper.stopListeningForChangesInFirstName(this)
        PreferencesHelper.stopListeningForChangesInCoachAudioPackageBaseUrl(this)
    }

    fun refresh() {
        val intent = RefreshAudioFilesService.getIntent(application)
        application.startService(intent)
    }

    data class AudioFilesStatus(val status: Status, val progressPercentage: Int) {
        enum class Status {
            NOT_PRESENT, PRESENT, LOADING
        }
    }

    companion object {
        private var instance: RefreshAudioFilesHelper? = null
        private val defaultStatus = AudioFilesStatus(AudioFilesStatus.Status.NOT_PRESENT, 0)
        /**
         * Starting with NOT_PRESENT at 0 percent means every new subscriber gets a value at once;
         * being in the companion, the status is independent of any instance.
         */
        private val audioFilesStatusSubject = BehaviorSubject.createDefault(defaultStatus)

        fun init(application: Application) {
            instance = RefreshAudioFilesHelper(application)
        }

        fun getInstance(): RefreshAudioFilesHelper {
            return instance ?: throw IllegalStateException("Init must be called from the application class before calling getInstance.")
        }

        fun onProgressChanged(progress: Float) {
            // progress is a fraction, so 0.456 becomes 45 because toInt truncates.
            audioFilesStatusSubject.onNext(AudioFilesStatus(AudioFilesStatus.Status.LOADING, (progress * 100).toInt()))
        }

        fun onLoaded() {
            audioFilesStatusSubject.onNext(AudioFilesStatus(AudioFilesStatus.Status.PRESENT, 100))
        }

        fun onError() {
            audioFilesStatusSubject.onNext(AudioFilesStatus(AudioFilesStatus.Status.NOT_PRESENT, 0))
        }

        fun getAudioFilesStatusObservable(): Flowable<AudioFilesStatus> {
            // LATEST keeps only the newest status when a subscriber falls behind on frequent
            // progress updates.
            return audioFilesStatusSubject.toFlowable(BackpressureStrategy.LATEST)
        }

        fun getAudioFilesStatus(): AudioFilesStatus {
            return audioFilesStatusSubject.value ?: defaultStatus
        }
    }
}
