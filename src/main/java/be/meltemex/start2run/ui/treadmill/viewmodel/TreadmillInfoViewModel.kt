/*
 * Backs the treadmill info screen. It exposes the coach's name, read once from preferences, and
 * emits navigation events that either close the screen or open the more-info link in a browser.
 */
package be.meltemex.start2run.ui.treadmill.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent

class TreadmillInfoViewModel : BaseViewModel() {
    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    private val coachNameMutableLiveData = MutableLiveData<String>()

    val navigationLiveData: LiveData<Navigation>
        get() = navigationMutableLiveData

    val coachNameLiveData: LiveData<String>
        get() = coachNameMutableLiveData

    fun onBackClicked() {
        navigationMutableLiveData.value = Navigation.Close
    }

    fun onMoreInfoClicked() {
        navigationMutableLiveData.value =
            Navigation.Browser(ResourceProvider.getTreadmillMoreInfoLink())
    }

    /**
     * Runs after the property initializers above it, so coachNameMutableLiveData already exists
     * here. The name is not refreshed if the preferences change later.
     */
    init {
        coachNameMutableLiveData.value = PreferencesHelper.getCoachFullName()
    }

    sealed class Navigation {
        class Browser(val url: String) : Navigation()
        object Close : Navigation()
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and builds a new TreadmillInfoViewModel on every call.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TreadmillInfoViewModel() as T
        }
    }
}
