/*
 * Loads a saved run's way points for a map screen as soon as the view model is created and toggles
 * the shared loading flag around the request. The request runs on the IO scheduler and results
 * arrive on the main thread. Errors go to checkError, and a close click is sent as a one-shot
 * event.
 */
package be.meltemex.start2run.ui.history.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.RunSessionWayPoint
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SavedRunMapViewModel(private val runSessionId: Int) : BaseViewModel() {

    class Factory(private val runSessionId: Int) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Unchecked cast: the factory returns this view model whatever class is asked for.
            return SavedRunMapViewModel(runSessionId) as T
        }
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val wayPointsMutableLiveData = SingleLiveEvent<List<RunSessionWayPoint>>()

    val closeScreenLiveData: LiveData<Unit> get() = closeScreenMutableLiveData
    val wayPointsLiveData: LiveData<List<RunSessionWayPoint>> get() = wayPointsMutableLiveData

    init {
        // Loading starts in init, so the request runs once per view model instance, not once per
        // observer.
        getSavedRunOverviewData()
    }

    fun onCloseClicked() {
        closeScreenMutableLiveData.call()
    }

    private fun getSavedRunOverviewData() {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.getSavedRunOverviewData(runSessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    // Missing way points are published as an empty list, so this path never hands
                    // observers null.
                    wayPointsMutableLiveData.value = it.runSessionWayPoints ?: emptyList()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }
}
