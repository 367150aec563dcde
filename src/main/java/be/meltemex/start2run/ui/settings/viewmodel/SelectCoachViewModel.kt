/*
 * Loads all coaches once at creation and builds CoachListItem rows whose selected flag comes from
 * selectedCoachId, which starts as the stored coach id. Tapping a coach only moves selectedCoachId
 * and rebuilds the list. The stored coach changes only when onSelectClicked finds a different
 * coach and DataManager.updateCoach succeeds. updateList is the only writer of the list LiveData,
 * and it rereads the unlocked coach ids from PreferencesHelper each time. Close and back report to
 * AnalyticsHelper before emitting their events.
 */
package be.meltemex.start2run.ui.settings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.Coach
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.settings.model.CoachListItem
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Lists the coaches with the current one selected. A new choice is saved only on select. The back
 * button shows only when openedFromOtherSetting is true.
 */
class SelectCoachViewModel(openedFromOtherSetting: Boolean) : BaseViewModel() {

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val closeFlowMutableLiveData = SingleLiveEvent<Unit>()
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    /**
     * Unset until the coaches load, so the view receives nothing while loading or after a failure.
     */
    private val coachesMutableLiveData = MutableLiveData<CoachesWrapper>()

    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData
    val closeFlowLiveData: LiveData<Unit> = closeFlowMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData
    val coachesLiveData: LiveData<CoachesWrapper> = coachesMutableLiveData

    /**
     * Stays empty after a failed load. onSelectClicked then finds no coach and only closes the
     * screen.
     */
    private var coaches: List<Coach> = emptyList()
    /**
     * The in-memory choice. onSelectClicked compares it with the stored id to tell whether
     * anything changed.
     */
    private var selectedCoachId = PreferencesHelper.getCoachId()

    init {
        getCoaches()
    }

    private fun getCoaches() {
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.getCoaches()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    coaches = it
                    updateList()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    /**
     * With coaches in the user's subscription, those come first and the rest follow as other
     * coaches. Without any, every coach is listed together.
     */
    private fun updateList() {
        val unlockedCoachIds = PreferencesHelper.getUserUnlockedCoachIds()
        // Only rows whose id equals selectedCoachId are marked selected. If no id matches, no row
        // is selected.
        val items = coaches.map { CoachListItem(it, it.id == selectedCoachId) }
        coachesMutableLiveData.value = if (unlockedCoachIds.isEmpty()) {
            CoachesWrapper(emptyList(), emptyList(), items)
        } else {
            // Example: unlocked ids {2} with coaches 1, 2 and 3 give myCoaches [2] and
            // otherCoaches [1, 3]. Both lists keep the loaded order.
            val (myCoaches, otherCoaches) = items.partition { unlockedCoachIds.contains(it.coach.id) }
            CoachesWrapper(myCoaches, otherCoaches, emptyList())
        }
    }

    /**
     * Nothing is saved here. Only the radio state is rebuilt.
     */
    fun onCoachSelected(coach: Coach) {
        selectedCoachId = coach.id
        updateList()
    }

    /**
     * Keeping the current coach just closes the screen. A new coach has its assets downloaded and
     * is saved first; its audio follows once the stored audio package changes.
     */
    fun onSelectClicked() {
        val coach = coaches.find { it.id == selectedCoachId }
        // A null coach covers an empty or failed list as well as a selection missing from the
        // list.
        if (coach == null || coach.id == PreferencesHelper.getCoachId()) {
            closeScreenMutableLiveData.call()
            return
        }
        loadingMutableLiveData.value = true
        addDisposable(
            DataManager.updateCoach(coach)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    closeScreenMutableLiveData.call()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        )
    }

    fun onCloseClicked() {
        AnalyticsHelper.onCoachClose()
        closeFlowMutableLiveData.call()
    }

    fun onBackClicked() {
        AnalyticsHelper.onCoachBack()
        closeScreenMutableLiveData.call()
    }

    /**
     * updateList fills either allCoaches alone or myCoaches and otherCoaches, never both shapes at
     * once.
     */
    class CoachesWrapper(
        val myCoaches: List<CoachListItem>,
        val otherCoaches: List<CoachListItem>,
        val allCoaches: List<CoachListItem>,
    )

    /**
     * Passes the back-button flag to the model. The cast ignores modelClass.
     */
    class Factory(private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SelectCoachViewModel(openedFromOtherSetting) as T
        }
    }
}
