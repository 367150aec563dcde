/*
 * Backs a screen where the user picks a scheme and one of its trainings, then either stores that
 * training as the selected one or starts a run with it. Shared state sits in schemeId, trainingId,
 * schemeDetail, training and audioFilesStatus. Every change goes through updateContent, which
 * recomputes the current-training flag, the action type and the list data from that state. Rx work
 * runs on the io scheduler and delivers on the main thread, and each subscription is registered
 * through addDisposable. Navigation goes out as single events so each one is handled once.
 */
package be.meltemex.start2run.ui.trainings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.SchemeDetail
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.RefreshAudioFilesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TrainingSettingsViewModel (
    trainingId: Int,
    schemeId: Int,
    private val openedFromOtherSetting: Boolean) : BaseViewModel() {

    /**
     * Passes the three constructor values through; the cast is unchecked, so it returns this view
     * model whatever modelClass is requested.
     */
    class Factory (private val trainingId: Int,
                   private var schemeId: Int,
                   private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {

        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return TrainingSettingsViewModel(trainingId, schemeId, openedFromOtherSetting) as T
        }

    }

    private var trainingId: Int = trainingId
    private var schemeId = schemeId

    /**
     * Both stay null while a scheme is loading, after a load fails, or when no scheme is chosen;
     * training is always looked up inside schemeDetail.trainings.
     */
    private var schemeDetail: SchemeDetail? = null
    private var training: Training? = null

    private val navigationMutableLiveData: SingleLiveEvent<Navigation> = SingleLiveEvent()
    private val listDataMutableLiveData: MutableLiveData<ListData> = MutableLiveData()
    private val actionTypeMutableLiveData: MutableLiveData<ActionType> = MutableLiveData(ActionType.None)
    private val isCurrentTrainingMutableLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private val backButtonVisibleMutableLiveData: MutableLiveData<Boolean> = MutableLiveData(openedFromOtherSetting)

    /**
     * Only LOADING changes the outcome, by setting StartRun.isLoading; every other status gives
     * false.
     */
    private var audioFilesStatus = RefreshAudioFilesHelper.AudioFilesStatus.Status.NOT_PRESENT

    //Public
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData
    val listDataLiveData: LiveData<ListData> = listDataMutableLiveData
    val actionTypeLiveData: LiveData<ActionType> = actionTypeMutableLiveData
    val isCurrentTrainingLiveData: LiveData<Boolean> = isCurrentTrainingMutableLiveData
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData


    init {
        // A schemeId of 0 means no scheme is chosen, so nothing is loaded and the empty state is
        // shown.
        if (this.schemeId != 0) {
            updateIsCurrentTraining()
            // Passes the constructor training id so that getScheme prefers it when the scheme
            // contains it.
            getScheme(this.trainingId)
        } else {
            updateContent()
        }

        // Only the list data is refreshed, because showNoSubscription is the only derived value
        // that reads the subscription flag.
        PreferencesHelper.startListeningForChangesInUserHasSubscription(this) {
            updateListData()
        }

        RefreshAudioFilesHelper.getAudioFilesStatusObservable()
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // Compares just the status, so emissions that differ in other fields do not
                // recompute the action type.
                if (it.status != audioFilesStatus) {
                    audioFilesStatus = it.status
                    updateActionType()
                }
            },{}).apply(this::addDisposable)
    }

    override fun onCleared() {
        super.onCleared()

        PreferencesHelper.stopListeningForChangesInUserHasSubscription(this)
    }

    //Navigation
    fun onBackClicked() {
        AnalyticsHelper.onSelectTrainingSessionClose()
        // Back closes only this screen, while close ends the whole flow; both log the same close
        // event.
        navigationMutableLiveData.value = Navigation.Close
    }

    fun onCloseClicked() {
        AnalyticsHelper.onSelectTrainingSessionClose()
        navigationMutableLiveData.value = Navigation.CloseFlow
    }

    fun onCancelClicked() {
        AnalyticsHelper.onSelectTrainingSessionCancel()
        navigationMutableLiveData.value = Navigation.Close
    }

    fun onSchemeClicked() {
        navigationMutableLiveData.value = Navigation.SchemeList(schemeId)
    }

    fun onTrainingClicked() {
        navigationMutableLiveData.value = Navigation.TrainingList(schemeId, trainingId)
    }

    fun onShowSubscriptionsClicked() {
        navigationMutableLiveData.value = Navigation.Subscriptions
    }

    fun onTrainingSelected (trainingId: Int) {
        this.trainingId = trainingId
        // If schemeDetail is null or has no training with this id, training becomes null and the
        // action falls to None.
        training = schemeDetail?.trainings?.find { it.id == trainingId }
        updateContent()
    }

    fun onSchemeSelected (schemeId: Int) {
        this.schemeId = schemeId
        // No id is passed, so the first training not completed once is chosen, or else the first
        // training.
        getScheme()
    }

    fun onSelectClicked() {
        AnalyticsHelper.onSelectTrainingSessionTapped()
        saveSelectedTraining()
    }


    fun onStartRunClicked() {
        // Does nothing while training is null.
        training?.let {
            AnalyticsHelper.onStartSessionTapped()
            navigationMutableLiveData.value = Navigation.CloseWithResult(it)
        }
    }


    //Private
    private fun getScheme (trainingIdToSelect: Int? = null) {
        loadingMutableLiveData.value = true
        // Clears the previous scheme's data and publishes it, so the old training does not stay on
        // screen during the load.
        training = null
        schemeDetail = null
        updateContent()

        DataManager.getSchemeDetail(schemeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                loadingMutableLiveData.value = false

                schemeDetail = it

                // Picks by priority: the requested id, then the first training with
                // isCompletedOnce false, then the first training. For ids 5, 6, 7 with only 5
                // completed and 9 requested, 6 is chosen. An empty list gives null and trainingId
                // 0.
                var training: Training? = null

                trainingIdToSelect?.let { id ->
                    training = it.trainings.find { it.id == id }

                }

                if (training == null) {
                    training = it.trainings.find { !it.isCompletedOnce }
                }

                if (training == null) {
                    training = it.trainings.firstOrNull()
                }

                this@TrainingSettingsViewModel.training = training
                this@TrainingSettingsViewModel.trainingId = training?.id ?: 0

                updateContent()

            },{
                loadingMutableLiveData.value = false
                checkError(it)

                // Resetting both ids to 0 makes updateListData show the empty state instead of a
                // half-loaded scheme.
                schemeId = 0
                trainingId = 0

                updateContent()

            }).apply(this::addDisposable)
    }

    private fun saveSelectedTraining() {
        loadingMutableLiveData.value = true

        DataManager.saveSelectedTraining(trainingId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingMutableLiveData.value = false

                // Both values are recomputed from the stored selection; the list data is left as
                // it was.
                updateIsCurrentTraining()
                updateActionType()

            },{
                loadingMutableLiveData.value = false
                checkError(it)
            }).apply(this::addDisposable)
    }

    private fun updateContent() {
        updateIsCurrentTraining()
        updateActionType()
        updateListData()
    }

    private fun updateIsCurrentTraining() {
        val selectedTraining = PreferencesHelper.getSelectedTraining()
        // A stored value of 0 counts as no selection, so the result stays false even when
        // trainingId is also 0.
        isCurrentTrainingMutableLiveData.value = selectedTraining != 0 && trainingId == selectedTraining
    }

    private fun updateActionType() {
        // Branch order matters. If the stored selection is 6 and trainingId is 7, the result is
        // SelectTraining even when openedFromOtherSetting is true. If both are 7, the result is
        // None when the screen was opened from another setting and StartRun otherwise.
        actionTypeMutableLiveData.value = when {
            training == null -> {
                ActionType.None
            }
            PreferencesHelper.getSelectedTraining() != trainingId -> {
                ActionType.SelectTraining
            }
            openedFromOtherSetting -> {
                ActionType.None
            }
            else -> {
                ActionType.StartRun(audioFilesStatus == RefreshAudioFilesHelper.AudioFilesStatus.Status.LOADING)
            }
        }
    }

    private fun updateListData() {

        // Null means no scheme is chosen, while an empty string means a scheme is chosen but its
        // data is not loaded yet.
        val trainingName: String? = if (schemeId == 0) null else training?.name ?: ""
        val schemeName: String? = if (schemeId == 0) null else schemeDetail?.scheme?.name?: ""
        val showEmpty = schemeId == 0
        val showNoSubscription = schemeId != 0 && !PreferencesHelper.getUserHasSubscription()
        // Without a subscription the list gets no training, even though the names are still shown.
        val training = if (!showNoSubscription) training else null

        listDataMutableLiveData.value = ListData(trainingName, schemeName, showEmpty, showNoSubscription, training)
    }

    // Navigation
    sealed class Navigation {
        class SchemeList (val selectedSchemeId: Int) : Navigation()
        class TrainingList (val schemeId: Int, val selectedTrainingId: Int) : Navigation()
        class CloseWithResult (val training: Training) : Navigation()
        object Subscriptions : Navigation()
        object Close : Navigation()
        object CloseFlow : Navigation()
    }

    //Action type
    sealed class ActionType {
        object SelectTraining : ActionType()
        /**
         * isLoading is true while the audio files status is LOADING.
         */
        class StartRun (val isLoading: Boolean) : ActionType()
        object None: ActionType()
    }

    // Data
    data class ListData(
        val trainingName: String?,
        val schemeName: String?,
        val showEmpty: Boolean,
        val showNoSubscription: Boolean,
        val training: Training?) {
    }

}
