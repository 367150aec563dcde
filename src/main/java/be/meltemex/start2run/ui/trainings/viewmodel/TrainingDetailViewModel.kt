/*
 * Drives a screen that shows one training within a scheme and lets the user step through that
 * scheme's trainings. Creation starts an asynchronous load of the scheme detail, then selects the
 * requested training or falls back to the first one. Next and previous clicks move the selection
 * by position in the scheme's training list and recompute both button states and list content, all
 * published through LiveData. A subscription listener, registered in init and removed in
 * onCleared, republishes only the list data, since button states do not depend on subscription
 * status.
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
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TrainingDetailViewModel(
        private var trainingId: Int,
        private val schemeId: Int
) : BaseViewModel() {

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    private val listDataMutableLiveData = MutableLiveData<ListData>()
    private val previousEnabledMutableLiveData = MutableLiveData<Boolean>(false)
    private val nextEnabledMutableLiveData = MutableLiveData<Boolean>(false)

    private var schemeDetail: SchemeDetail? = null
    private var training: Training? = null

    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData
    val listDataLiveData: LiveData<ListData> = listDataMutableLiveData
    val previousEnabledLiveData: LiveData<Boolean> = previousEnabledMutableLiveData
    val nextEnabledLiveData: LiveData<Boolean> = nextEnabledMutableLiveData

    init {
        getScheme()
        // The listener is registered with this instance as its key, so onCleared can remove the
        // same registration.
        PreferencesHelper.startListeningForChangesInUserHasSubscription(this) { updateListData() }
    }

    override fun onCleared() {
        super.onCleared()
        PreferencesHelper.stopListeningForChangesInUserHasSubscription(this)
    }

    fun onCloseClicked() {
        navigationMutableLiveData.value = Navigation.Close
    }

    fun onNextClicked() {
        // If trainingId is not in the list, indexOfFirst gives -1, so next selects index 0, the
        // first training. Before the scheme has loaded, the let block is skipped and updateContent
        // simply republishes the current state.
        schemeDetail?.trainings?.indexOfFirst { it.id == trainingId }?.let { index ->
            training = schemeDetail?.trainings?.getOrNull(index + 1)
            // trainingId follows the new selection so that later index lookups start from the new
            // position.
            trainingId = training?.id ?: 0
        }
        updateContent()
    }

    fun onPreviousClicked() {
        schemeDetail?.trainings?.indexOfFirst { it.id == trainingId }?.let { index ->
            training = schemeDetail?.trainings?.getOrNull(index - 1)
            trainingId = training?.id ?: 0
        }
        updateContent()
    }

    fun onShowSubscriptionsClicked() {
        navigationMutableLiveData.value = Navigation.Subscriptions
    }

    private fun getScheme() {
        loadingMutableLiveData.value = true
        val disposable = DataManager.getSchemeDetail(schemeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loadingMutableLiveData.value = false
                    schemeDetail = it
                    // An id missing from the scheme falls back to the first training. An empty
                    // training list leaves training null and trainingId 0.
                    training = it.trainings.find { training -> training.id == trainingId } ?: it.trainings.firstOrNull()
                    trainingId = training?.id ?: 0
                    updateContent()
                }, {
                    loadingMutableLiveData.value = false
                    checkError(it)
                })
        addDisposable(disposable)
    }

    private fun updateContent() {
        updateNavigationButtons()
        updateListData()
    }

    private fun updateNavigationButtons() {
        // Example with three trainings: at index 0, previous is false and next is true (0 < 2). At
        // index 2, next is false. Before loading, or when the id is not found, both buttons are
        // disabled, because -1 is compared against the -1 fallback.
        val index = schemeDetail?.trainings?.indexOfFirst { it.id == trainingId } ?: -1
        previousEnabledMutableLiveData.value = index > 0
        nextEnabledMutableLiveData.value = index < (schemeDetail?.trainings?.lastIndex ?: -1)
    }

    private fun updateListData() {
        val showDetails = PreferencesHelper.getUserHasSubscription()
        // Names are always published, but the training itself is withheld when the user has no
        // subscription.
        listDataMutableLiveData.value = ListData(
                trainingName = training?.name,
                schemeName = schemeDetail?.scheme?.name,
                showNoSubscription = !showDetails,
                training = if (!showDetails) null else training
        )
    }

    sealed class Navigation {
        object Subscriptions : Navigation()
        object Close : Navigation()
    }

    data class ListData(
            val trainingName: String?,
            val schemeName: String?,
            val showNoSubscription: Boolean,
            val training: Training?
    )

    class Factory(
            private val trainingId: Int,
            private var schemeId: Int
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // modelClass is ignored and a TrainingDetailViewModel is always built, so the cast to
            // T is unchecked.
            @Suppress("UNCHECKED_CAST")
            return TrainingDetailViewModel(trainingId, schemeId) as T
        }
    }
}
