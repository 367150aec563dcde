/*
 * Lets the user pick one training of a scheme, or clear the scheme's progress after a confirmation
 * message. Creating the view model subscribes to the scheme detail with updates. Each emission is
 * regrouped into period sections and published on the main thread as a TrainingCategoryWrapper,
 * together with the flat list position of the training passed in as selected. Clicking a training
 * ends the screen with that training's id as the result. Every Rx subscription is handed to
 * addDisposable.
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
import be.meltemex.start2run.ui.trainings.model.TrainingWrapper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * schemeId picks the scheme whose trainings are listed. selectedTrainingId is only compared by id,
 * so an id that is not in the scheme gives selectedItemIndex -1 and no highlighted row.
 */
class TrainingSelectionViewModel(
    private val schemeId: Int,
    private val selectedTrainingId: Int,
) : BaseViewModel() {

    /**
     * Always builds this view model whatever modelClass asks for; the cast is unchecked.
     */
    class Factory(private val schemeId: Int, private val selectedTrainingId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TrainingSelectionViewModel(schemeId, selectedTrainingId) as T
        }
    }

    /**
     * listData holds period headers with their trainings. selectedItemIndex is a position in the
     * flattened header-plus-training list, or -1 when nothing is selected.
     */
    class TrainingCategoryWrapper(
        val listData: List<Pair<String, List<TrainingWrapper>>>,
        val selectedItemIndex: Int,
        val scrollToActiveTraining: Boolean,
    )

    sealed class Message {
        object ClearProgressConfirmation : Message()
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData

    /**
     * Set only by onTrainingClicked, carrying the clicked training's id.
     */
    private val closeScreenWithResultMutableLiveData = SingleLiveEvent<Int>()
    val closeScreenWithResultLiveData: LiveData<Int> = closeScreenWithResultMutableLiveData

    /**
     * A plain MutableLiveData, so the last list is kept and delivered again to an observer that
     * subscribes later, for example after a configuration change.
     */
    private val trainingCategoriesMutableLiveData = MutableLiveData<TrainingCategoryWrapper>()
    val trainingCategoriesLiveData: LiveData<TrainingCategoryWrapper> = trainingCategoriesMutableLiveData

    private val showOptionsMutableLiveData = SingleLiveEvent<Unit>()
    val showOptionsLiveData: LiveData<Unit> = showOptionsMutableLiveData

    private val messageMutableLiveData = SingleLiveEvent<Message>()
    val messageLiveData: LiveData<Message> = messageMutableLiveData

    /**
     * Only the first list delivered may request a scroll, so later updates keep the user's
     * position.
     */
    private var shouldScrollToSelectedTraining = true

    /**
     * Loading starts as soon as the view model is built, because schemeId is already known from
     * the constructor.
     */
    init {
        getTrainings()
    }

    fun onBackPressed() {
        closeScreenMutableLiveData.call()
    }

    fun onTrainingClicked(training: Training) {
        closeScreenWithResultMutableLiveData.value = training.id
    }

    fun onOptionsClicked() {
        showOptionsMutableLiveData.call()
    }

    fun onClearProgressClicked() {
        messageMutableLiveData.value = Message.ClearProgressConfirmation
    }

    fun onClearProgressConfirmed() {
        // The success branch never resets loading. The indicator stays on until the getTrainings
        // subscription emits again or this call fails.
        loadingMutableLiveData.value = true
        DataManager.clearSchemeProgress(schemeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The refreshed trainings are delivered through getTrainings.
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )
            .let(::addDisposable)
    }

    private fun getTrainings() {
        loadingMutableLiveData.value = true
        // The stream can emit more than once. Every emission rebuilds the whole list, and the
        // results are observed on the main thread because LiveData.value must be set there.
        DataManager.getSchemeDetailWithUpdates(schemeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { schemeDetail ->
                    loadingMutableLiveData.value = false
                    updateList(schemeDetail)
                    // The flag is cleared only after updateList has read it, so the first emission
                    // can still request a scroll.
                    shouldScrollToSelectedTraining = false
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )
            .let(::addDisposable)
    }

    /**
     * Trainings are grouped by period in the order they come, each group headed by e.g. "Week 1".
     */
    private fun updateList(schemeDetail: SchemeDetail) {
        // Only the first character is uppercased, so a header such as "week" becomes "Week".
        val periodHeader = ResourceProvider.getPeriodHeader(schemeDetail.scheme.periodType).replaceFirstChar { it.uppercase() }
        // groupBy keeps the order in which each period first appears. Every training whose id
        // matches selectedTrainingId is flagged as selected.
        val list = schemeDetail.trainings.groupBy { it.period }.map { (period, trainings) ->
            "$periodHeader $period" to trainings.map { TrainingWrapper(it, it.id == selectedTrainingId) }
        }

        // This is the index of the first group holding the selected training, or -1 when no group
        // holds it.
        val index = list.indexOfFirst { (_, trainings) -> trainings.any { it.training.id == selectedTrainingId } }

        // Counted as in SchemeSelectionViewModel: the first training of a group points at its
        // header.
        val flatIndex = if (index != -1) {
            // Each earlier group adds its trainings plus one header row. For example, with group
            // sizes 3 and 2 and the selection at index 1 of group 1: 3+1 = 4, then 1+1 = 2, so the
            // flat index is 6. If the selection were at index 0, the result would be 4.
            list.take(index).sumOf { it.second.size + 1 } +
                    list[index].second.indexOfFirst { it.training.id == selectedTrainingId }.let { it + if (it != 0) 1 else 0 }
        } else -1

        // A scroll is requested only for the first delivered list, and only when a selected
        // position was found.
        trainingCategoriesMutableLiveData.value = TrainingCategoryWrapper(
            listData = list,
            selectedItemIndex = flatIndex,
            scrollToActiveTraining = shouldScrollToSelectedTraining && flatIndex != -1
        )
    }
}
