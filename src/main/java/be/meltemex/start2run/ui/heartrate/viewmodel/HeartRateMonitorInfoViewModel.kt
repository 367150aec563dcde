/*
 * Drives the heart rate monitor info screen. It exposes whether the back button is visible and
 * emits navigation events when back or close is pressed. The screen observes navigationLiveData
 * and either closes only itself or closes the whole flow. Factory passes the
 * opened-from-another-setting flag in, because the view model takes it as a constructor argument.
 */
package be.meltemex.start2run.ui.heartrate.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.SingleLiveEvent

class HeartRateMonitorInfoViewModel(openedFromOtherSetting: Boolean) : BaseViewModel() {

    /**
     * The back button is shown only when the flow was opened from another setting.
     */
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    fun onBackClicked() {
        navigationMutableLiveData.value = Navigation.CloseScreen
    }

    fun onCloseClicked() {
        navigationMutableLiveData.value = Navigation.CloseFlow
    }

    sealed class Navigation {
        object CloseScreen : Navigation()
        object CloseFlow : Navigation()
    }

    /**
     * Needed because the view model has a constructor argument. The unchecked cast assumes
     * modelClass is HeartRateMonitorInfoViewModel.
     */
    class Factory(private val openedFromOtherSetting: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return HeartRateMonitorInfoViewModel(openedFromOtherSetting) as T
        }
    }
}
