/*
 * Shows the treadmill disclaimer. Both closing and accepting emit Navigation.Close, but accepting
 * first stores the accepted flag through PreferencesHelper.
 */
package be.meltemex.start2run.ui.treadmill.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

class TreadmillDisclaimerViewModel : BaseViewModel() {
    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation>
        get() = navigationMutableLiveData

    fun onCloseClicked() {
        navigationMutableLiveData.value = Navigation.Close
    }

    /**
     * The home screen checks the saved flag when this screen closes, so it must be saved first.
     */
    fun onAcceptClicked() {
        PreferencesHelper.saveTreadmillDisclaimerAccepted(true)
        navigationMutableLiveData.value = Navigation.Close
    }

    sealed class Navigation {
        object Close : Navigation()
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds this view model, so asking for another class fails
         * only when the result is used.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TreadmillDisclaimerViewModel() as T
        }
    }
}
