/*
 * Drives the onboarding pager. It holds the fixed list of pages, the page now selected, whether
 * continue is visible, and a one-shot navigation event. The view reports each page change through
 * onOnboardingItemSelected, which moves the continue flag. Continue and close both end in
 * finishOnboarding, which stores the seen flag before it picks the destination.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.model.OnboardingItem
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

class OnboardingViewModel : BaseViewModel() {

    /**
     * Read once at construction. The same list backs the pager, the first selected item and the
     * last-page check, and it must not be empty because items.first() throws on an empty list.
     */
    private val items = OnboardingItem.getOnboardingItems()

    private val onboardingItemsMutableLiveData = MutableLiveData(items)
    val onboardingItemsLiveData: LiveData<List<OnboardingItem>> = onboardingItemsMutableLiveData

    private val onboardingItemMutableLiveData = MutableLiveData(items.first())
    val onboardingItemLiveData: LiveData<OnboardingItem> = onboardingItemMutableLiveData

    /**
     * Continue is shown on the last page only; before that the user swipes on, or closes.
     */
    private val continueVisibleMutableLiveData = MutableLiveData(items.size == 1)
    val continueVisibleLiveData: LiveData<Boolean> = continueVisibleMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    fun onOnboardingItemSelected(item: OnboardingItem) {
        onboardingItemMutableLiveData.value = item
        // With three pages, selecting pages 0 or 1 gives false and page 2 gives true. Swiping back
        // from the last page hides continue again.
        continueVisibleMutableLiveData.value = item == items.last()
    }

    fun onContinueClicked() {
        finishOnboarding()
    }

    fun onCloseClicked() {
        finishOnboarding()
    }

    /**
     * Seen to the end or closed, the onboarding is not shown again at start. A logged-in user goes
     * home, anyone else to login.
     */
    private fun finishOnboarding() {
        PreferencesHelper.saveHasSeenOnboarding(true)

        // Both stored tokens are needed to go home. A user with only one of them is sent to login.
        navigationMutableLiveData.value =
            if (PreferencesHelper.getAccessToken() != null && PreferencesHelper.getRefreshToken() != null) Navigation.Home
            else Navigation.Login
    }

    sealed class Navigation {
        object Login : Navigation()
        object Home : Navigation()
    }

    /**
     * Builds the model with no arguments. The unchecked cast holds only when the requested class
     * is OnboardingViewModel.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardingViewModel() as T
    }
}
