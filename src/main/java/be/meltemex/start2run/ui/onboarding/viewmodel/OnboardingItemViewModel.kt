/*
 * Backs one onboarding page with LiveData: it exposes the page's item and, for the subscriptions
 * page only, loads the bundle flagged for onboarding and then its store prices. The load starts
 * from init, so the item must be given at construction, which the Factory does. Bundles are
 * fetched on the io scheduler and handled on the main thread, then billingHelper returns prices
 * through a callback. Subscription info is published only when both a monthly and a yearly price
 * are found, and on any error it stays null.
 */
package be.meltemex.start2run.ui.onboarding.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.NoConnectionException
import be.meltemex.start2run.exceptions.ServerDownException
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.model.OnboardingItem
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.BillingHelper
import be.meltemex.start2run.utils.DateTimeUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OnboardingItemViewModel(
    private val billingHelper: BillingHelper,
    onboardingItem: OnboardingItem
) : BaseViewModel() {

    private val onboardingItemMutableLiveData = MutableLiveData(onboardingItem)
    val onboardingItemLiveData: LiveData<OnboardingItem> = onboardingItemMutableLiveData

    /**
     * Starts as null, so observers must read null as meaning no prices have loaded yet or the load
     * failed.
     */
    private val subscriptionInfoMutableLiveData = MutableLiveData<SubscriptionInfoWrapper>(null)
    val subscriptionInfoLiveData: LiveData<SubscriptionInfoWrapper> = subscriptionInfoMutableLiveData

    init {
        // Other onboarding items never start the bundle or billing work.
        if (onboardingItem == OnboardingItem.SUBSCRIPTIONS) getBundles()
    }

    private fun getBundles() {
        val disposable = DataManager.getBundles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bundles ->
                bundles.find { it.showInOnboarding }?.let { bundle ->
                    val productIds =
                        listOf(bundle.productIdMonth, bundle.productIdYear).filter { it.isNotEmpty() }

                    // Empty product ids are removed first. For example, a bundle with only a
                    // yearly id queries one product, monthProduct is then null, and nothing is
                    // shown.
                    billingHelper.getSubscriptionProducts(productIds) { prices ->
                        val monthProduct = prices.find { it.productId == bundle.productIdMonth }
                        val yearProduct = prices.find { it.productId == bundle.productIdYear }

                        if (monthProduct != null && yearProduct != null) {
                            showSubscriptions(monthProduct, yearProduct)
                        }
                    }
                }
            }, {
                // Errors are ignored: the subscription info simply stays empty
                checkError(it,
                    ErrorHandler(ServerDownException::class.java) { /* Do nothing */ },
                    ErrorHandler(NoConnectionException::class.java) { /* Do nothing */ },
                    ErrorHandler(UnknownException::class.java) { /* Do nothing */ }
                )
            })
        addDisposable(disposable)
    }

    private fun showSubscriptions(monthlyPrice: BillingHelper.Price, yearlyPrice: BillingHelper.Price) {
        // The trial comes from the yearly product only, and an empty formatted period becomes
        // null, the same as having no trial.
        var trialPeriod: String? = DateTimeUtil.formatPeriod(yearlyPrice.freeTrialPeriod)
        trialPeriod = trialPeriod?.ifEmpty { null }

        val info = SubscriptionInfoWrapper(
            monthlyPrice.formattedPrice,
            yearlyPrice.formattedPrice,
            trialPeriod
        )

        subscriptionInfoMutableLiveData.value = info
    }

    class Factory(
        private val billingHelper: BillingHelper,
        private val onboardingItem: OnboardingItem
    ) : ViewModelProvider.Factory {

        /**
         * The cast is unchecked because this view model is returned whatever modelClass is asked
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardingItemViewModel(billingHelper, onboardingItem) as T
    }

    /**
     * The prices are the store's already formatted strings, not numbers.
     */
    class SubscriptionInfoWrapper(
        val monthlyPrice: String,
        val yearlyPrice: String,
        val trial: String?
    )
}
