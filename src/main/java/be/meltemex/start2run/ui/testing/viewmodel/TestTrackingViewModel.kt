/*
 * Starts a fixed eleven-segment outdoor training through TrainingSessionHelper as soon as the view
 * model is constructed. Once the helper reports that its service is ready, the view model relays
 * the state, segment and session streams into three LiveData fields for a view to observe. Each
 * subscription is handed to addDisposable from BaseViewModel. There is no other way in: the fields
 * only change through these streams.
 */
package be.meltemex.start2run.ui.testing.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.model.TrainingState
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.TrainingSessionHelper

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TestTrackingViewModel(val trainingSessionHelper: TrainingSessionHelper) : BaseViewModel() {

    val stateMutableLiveData: MutableLiveData<TrainingState>
    val segmentMutableLiveData: MutableLiveData<Segment>
    val sessionMutableLiveData: MutableLiveData<TrainingSession>

    init {
        // The listener's last two arguments are ignored; only the state, segment and session
        // flowables are forwarded.
        trainingSessionHelper.setTrainingServiceReadyListener { trainingStateObservable, segmentObservable, testTrainingSessionObservable, _, _ ->
            onLocationServiceReady(trainingStateObservable, segmentObservable, testTrainingSessionObservable)
        }
        // The training comes from createTraining, and the third argument is passed as null.
        trainingSessionHelper.startTraining(createTraining(), TrainingSessionType.OUTDOOR, null)
        stateMutableLiveData = MutableLiveData()
        segmentMutableLiveData = MutableLiveData()
        sessionMutableLiveData = MutableLiveData()
    }

    /**
     * Each stream is subscribed on the computation scheduler and observed on the main thread, and
     * every item is then posted into its own LiveData field.
     */
    private fun onLocationServiceReady(trainingStateObservable: Flowable<TrainingState>, segmentObservable: Flowable<Segment>, testTrainingSessionObservable: Flowable<TrainingSession>) {
        addDisposable(testTrainingSessionObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    sessionMutableLiveData.postValue(it)
                }, { }))

        addDisposable(trainingStateObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stateMutableLiveData.postValue(it)
                }, { }))

        addDisposable(segmentObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    segmentMutableLiveData.postValue(it)
                }, { }))

    }

    /**
     * Builds eleven segments with ids 0 to 10, each limited to 60 in TIME. Even ids walk and odd
     * ids jog, so the sequence runs walk, jog, walk, and so on, starting and ending with a walk at
     * ids 0 and 10.
     */
    fun createTraining(): Training {
        return Training(1, "Les 2", "Blabla", 0, LimitType.NONE, 0, LimitType.TIME, 1200, 0, "https://media.example/media/3297/lesson_2.m4a.audio_fr", 0, 0,
                (0..10).map { Segment(it, "core", LimitType.TIME, 60, if (it % 2 == 0) IntensityLevel.WALKING else IntensityLevel.JOGGING, 0) })
    }

    /**
     * Ignores modelClass and always builds a TestTrackingViewModel with the given helper, so the
     * unchecked cast only holds when that class is the one requested.
     */
    class Factory(private val trainingSessionHelper: TrainingSessionHelper) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TestTrackingViewModel(trainingSessionHelper) as T
        }
    }
}
