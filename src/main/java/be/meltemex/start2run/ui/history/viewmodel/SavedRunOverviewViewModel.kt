/*
 * Drives the saved run overview screen. On creation it fetches the run session and its way points
 * by id, caches both, and publishes the wrapper. User actions arrive as on...Clicked calls and
 * leave as LiveData: one-shot events for navigation, dialogs and closing, and a plain
 * MutableLiveData for the open award, which a new observer still sees. Award, map and share
 * actions read the cached session and do nothing until the load succeeds. Deletion takes two
 * steps: onDeleteClicked only asks for confirmation, and onDeleteConfirmed deletes.
 */
package be.meltemex.start2run.ui.history.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.AwardWrapper
import be.meltemex.start2run.model.EarnedAward
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.RunSessionWayPoint
import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.SingleLiveEvent
import be.meltemex.start2run.utils.location.LatLng

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SavedRunOverviewViewModel(private val runSessionId: Int) : BaseViewModel() {

    class Factory(private val runSessionId: Int) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return SavedRunOverviewViewModel(runSessionId) as T
        }
    }

    /**
     * The private constructor limits subclasses to those nested here; Share carries the session
     * and its way points reduced to coordinates.
     */
    abstract class Navigation private constructor() {

        class Share(val runSession: RunSession, val wayPoints: List<LatLng>) : Navigation()
    }

    /**
     * Cached from the load result and null until it succeeds, which turns award, map and share
     * clicks into no-ops.
     */
    private var runSession: RunSession? = null
    private var wayPoints: List<RunSessionWayPoint>? = null

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val savedRunOverviewMutableLiveData = MutableLiveData<RunSessionWayPointsWrapper>()
    /**
     * Holds the award being shown; null means no award is open.
     */
    private val awardWrapperMutableLiveData = MutableLiveData<AwardWrapper?>()
    private val closeAwardMutableLiveData = SingleLiveEvent<Unit>()
    private val optionsMutableLiveData = SingleLiveEvent<Unit>()
    private val showDeleteConfirmationMutableLiveData = SingleLiveEvent<Unit>()
    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    private val showMapMutableLiveData = SingleLiveEvent<Int>()

    val closeScreenLiveData: LiveData<Unit> get() = closeScreenMutableLiveData
    val savedRunOverviewLiveData: LiveData<RunSessionWayPointsWrapper> get() = savedRunOverviewMutableLiveData
    val awardWrapperLiveData: LiveData<AwardWrapper?> get() = awardWrapperMutableLiveData
    val closeAwardLiveData: LiveData<Unit> get() = closeAwardMutableLiveData
    val optionsLiveData: LiveData<Unit> get() = optionsMutableLiveData
    val showDeleteConfirmationLiveData: LiveData<Unit> get() = showDeleteConfirmationMutableLiveData
    val navigationLiveData: LiveData<Navigation> get() = navigationMutableLiveData
    val showMapLiveData: LiveData<Int> get() = showMapMutableLiveData

    init {
        getSavedRunOverviewData()
    }

    private fun getSavedRunOverviewData() {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.getSavedRunOverviewData(runSessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    runSession = it.runSession
                    wayPoints = it.runSessionWayPoints
                    savedRunOverviewMutableLiveData.value = it
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    private fun deleteRunSession() {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.deleteRunSession(runSessionId, runSession?.traceUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    // The screen closes only after deletion succeeds; on failure it stays open and
                    // the error goes to checkError.
                    closeScreenMutableLiveData.call()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    fun onCloseClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onAwardClicked(earnedAward: EarnedAward) {
        // The session and the award must both be present, otherwise the click is ignored.
        runSession?.let { session ->
            earnedAward.award?.run {
                awardWrapperMutableLiveData.value = AwardWrapper(earnedAward, this, session)
            }
        }
    }

    fun onMapClicked() {
        runSession?.run {
            // The map opens only for runs with a non-empty trace URL, and the event carries the
            // run session id.
            if (this.traceUrl?.isNotEmpty() == true) {
                showMapMutableLiveData.value = this@SavedRunOverviewViewModel.runSessionId
            }
        }
    }

    fun onCloseAwardClicked() {
        // Setting null tells observers to hide the award.
        awardWrapperMutableLiveData.value = null
    }

    fun onOptionsClicked() {
        optionsMutableLiveData.call()
    }

    fun onDeleteClicked() {
        showDeleteConfirmationMutableLiveData.call()
    }

    fun onDeleteConfirmed() {
        deleteRunSession()
    }

    fun onShareClicked() {
        // Each way point becomes a LatLng of its latitude and longitude, so a point at 51.0, 4.4
        // becomes LatLng(51.0, 4.4); a null list becomes empty.
        runSession?.also {
            navigationMutableLiveData.value =
                Navigation.Share(it, wayPoints?.map { LatLng(it.latitude, it.longitude) } ?: emptyList())
        }
    }
}
