/*
 * Backs the profile screen. It loads profile data from DataManager on creation and publishes it,
 * and it turns taps into analytics calls plus one-off award or navigation events. The medal and
 * run-session lists page independently, each guarded by its own flag. Those flags are reset from
 * the loading values of every profile emission. Run traces are fetched on demand, with at most one
 * request in flight per session id, and connection, server and unknown errors from those requests
 * are not surfaced.
 */
package be.meltemex.start2run.ui.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.ProfileData
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProfileViewModel : BaseViewModel() {

    private val profileMutableLiveData = MutableLiveData<ProfileData>()
    val profileLiveData: LiveData<ProfileData> = profileMutableLiveData

    /**
     * Carries the tapped award to the view as a one-off event rather than lasting state.
     */
    private val clickedAwardMutableLiveData = SingleLiveEvent<Award>()
    val clickedAwardLiveData: LiveData<Award> = clickedAwardMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    /**
     * Set when a medal page is requested; cleared by the next profile emission or by an error.
     */
    private var isLoadingMedals : Boolean = false
    /**
     * Same role as isLoadingMedals, for the run-session list.
     */
    private var isLoadingRunSessions : Boolean = false
    /**
     * Session ids whose trace request is in flight. An id is removed on success or failure, so a
     * later call for it starts a new request.
     */
    private val loadingTraces : MutableList<Int> = mutableListOf<Int>()

    init {
        getUser()
    }

    fun onSavedRunClicked(runSession: RunSession) {
        AnalyticsHelper.onSessionHistoryTapped()
        navigationMutableLiveData.value = Navigation.SavedRun(runSession)
    }

    fun onHeartRateClicked() {
        AnalyticsHelper.onHeartRateZonesTapped()
        navigationMutableLiveData.value = Navigation.HeartRate
    }

    fun onMedalsListScrolledToEnd() {
        if (!isLoadingMedals && !DataManager.isMedalsPagingEndReached()) {
            isLoadingMedals = true
            DataManager.medalsLoadNextPage()
        }
    }

    fun onRunSessionsListScrolledToEnd() {
        if (!isLoadingRunSessions && !DataManager.isRunSessionsPagingEndReached()) {
            isLoadingRunSessions = true
            DataManager.runSessionsLoadNextPage()
        }
    }

    fun getRunSessionTrace(runSessionId: Int, storageUrl: String) {
        // A repeat call for an id that is already loading does nothing.
        if (!loadingTraces.contains(runSessionId)) {
            loadingTraces.add(runSessionId)
            val disposable = DataManager
                .getRunSessionTrace(runSessionId, storageUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The trace value is not read here; only the pending id is cleared.
                    loadingTraces.remove(runSessionId)
                }, {
                    loadingTraces.remove(runSessionId)
                    // Passes no-op handlers for these three exception types, so these trace
                    // failures produce no visible reaction; any other error goes through
                    // checkError as given.
                    checkError(
                        it,
                        ErrorHandler(ServerDownException::class.java) { /* Do nothing */ },
                        ErrorHandler(NoConnectionException::class.java) { /* Do nothing */ },
                        ErrorHandler(UnknownException::class.java) { /* Do nothing */ }
                    )
                })
            addDisposable(disposable)
        }
    }

    fun onAwardClicked(award: Award) {
        AnalyticsHelper.onMedalTapped()
        clickedAwardMutableLiveData.value = award
    }

    fun onSettingsClicked() {
        AnalyticsHelper.onSettingsTapped()
        navigationMutableLiveData.value = Navigation.Settings
    }

    private fun getUser() {
        loadingMutableLiveData.value = true
        val disposable = DataManager
            .getProfileData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Each emission copies DataManager's paging state, which lets scroll-to-end
                // request the next page once the previous one has finished.
                isLoadingMedals = it.loadingMedals
                isLoadingRunSessions = it.loadingRunSessions
                loadingMutableLiveData.value = false
                profileMutableLiveData.value = it
            }, {
                // Flags are cleared on failure so that a later scroll can try paging again.
                isLoadingMedals = false
                isLoadingRunSessions = false
                loadingMutableLiveData.value = false
                checkError(it)
            })
        addDisposable(disposable)
    }

    sealed class Navigation {
        object Settings : Navigation()
        data class SavedRun(val runSession: RunSession) : Navigation()
        object HeartRate : Navigation()
    }

    /**
     * Ignores modelClass and always returns a ProfileViewModel through an unchecked cast.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel() as T
        }
    }
}
