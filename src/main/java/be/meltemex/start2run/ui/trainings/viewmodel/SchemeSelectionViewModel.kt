/*
 * Loads scheme categories on creation and publishes them with the flat row position of the scheme
 * whose id was passed in, so the view can highlight and scroll to it. User actions become one-shot
 * events for the view to observe, and picking a scheme emits its id as the result. Clearing
 * progress only asks DataManager to reset. The loading flag is then turned off by the category
 * subscription started in init. Scrolling is requested only for the first list delivered.
 */
package be.meltemex.start2run.ui.trainings.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.Scheme
import be.meltemex.start2run.model.SchemeCategory
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.trainings.model.SchemeWrapper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SchemeSelectionViewModel(
    private val selectedSchemeId: Int,
) : BaseViewModel() {

    /**
     * Supplies the selected scheme id to the constructor, which the default ViewModelProvider
     * factory cannot do.
     */
    class Factory(private val selectedSchemeId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SchemeSelectionViewModel(selectedSchemeId) as T
        }
    }

    /**
     * selectedItemIndex counts one header row before each category's schemes, and is -1 when the
     * selected scheme is in no category.
     */
    class SchemeCategoryWrapper(
        val listData: List<Pair<String, List<SchemeWrapper>>>,
        val selectedItemIndex: Int,
        val scrollToActiveScheme: Boolean,
    )

    sealed class Message {
        object ClearProgressConfirmation : Message()
    }

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData

    private val closeScreenWithResultMutableLiveData = SingleLiveEvent<Int>()
    val closeScreenWithResultLiveData: LiveData<Int> = closeScreenWithResultMutableLiveData

    private val schemeCategoriesMutableLiveData = MutableLiveData<SchemeCategoryWrapper>()
    val schemeCategoriesLiveData: LiveData<SchemeCategoryWrapper> = schemeCategoriesMutableLiveData

    private val showOptionsMutableLiveData = SingleLiveEvent<Unit>()
    val showOptionsLiveData: LiveData<Unit> = showOptionsMutableLiveData

    private val messageMutableLiveData = SingleLiveEvent<Message>()
    val messageLiveData: LiveData<Message> = messageMutableLiveData

    /**
     * Cleared after the first successful list, so any later emission does not scroll again.
     */
    private var shouldScrollToSelectedScheme = true

    init {
        getSchemeCategories()
    }

    fun onBackPressed() {
        closeScreenMutableLiveData.call()
    }

    fun onSchemeClicked(scheme: Scheme) {
        closeScreenWithResultMutableLiveData.value = scheme.id
    }

    fun onOptionsClicked() {
        showOptionsMutableLiveData.call()
    }

    /**
     * Only asks for confirmation; the reset itself runs in onClearProgressConfirmed.
     */
    fun onClearProgressClicked() {
        messageMutableLiveData.value = Message.ClearProgressConfirmation
    }

    fun onClearProgressConfirmed() {
        // On success, loading stays on here and is turned off by the next getSchemeCategories
        // emission; on error it is turned off directly.
        loadingMutableLiveData.value = true
        DataManager.clearSchemesProgress()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The refreshed data is delivered through getSchemeCategories.
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )
            .let(::addDisposable)
    }

    private fun getSchemeCategories() {
        loadingMutableLiveData.value = true
        DataManager.getSchemeCategories()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { schemeCategories ->
                    loadingMutableLiveData.value = false
                    // Runs before the flag is cleared, so the first list still carries
                    // scrollToActiveScheme.
                    updateList(schemeCategories)
                    shouldScrollToSelectedScheme = false
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )
            .let(::addDisposable)
    }

    private fun updateList(schemeCategories: List<SchemeCategory>) {
        val list = schemeCategories.map { category ->
            category.name to
                    category.schemes.map { scheme ->
                        SchemeWrapper(scheme, scheme.id == selectedSchemeId)
                    }
        }

        val index = list.indexOfFirst { (_, schemes) ->
            schemes.any { it.scheme.id == selectedSchemeId }
        }

        // Example: with categories A (2 schemes) and B (3 schemes) and B's second scheme selected,
        // 3 preceding rows plus 1 + 1 give 5. The rows are header, A0, A1, header, B0, B1.
        // Selecting B's first scheme gives 3.
        val flatIndex = if (index != -1) {
            list.take(index).sumOf { it.second.size + 1 } + // items and headers of preceding categories
                    list[index].second.indexOfFirst { it.scheme.id == selectedSchemeId }.let {
                        // The first scheme of a category points at the category header
                        it + if (it != 0) 1 else 0
                    }
        } else -1

        // A scroll also needs a found index, so a missing selection never asks for one.
        schemeCategoriesMutableLiveData.value = SchemeCategoryWrapper(
            listData = list,
            selectedItemIndex = flatIndex,
            scrollToActiveScheme = shouldScrollToSelectedScheme && flatIndex != -1
        )
    }
}
