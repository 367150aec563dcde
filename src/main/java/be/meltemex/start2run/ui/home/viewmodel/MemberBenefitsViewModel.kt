/*
 * Drives the member-benefits screen. On creation it subscribes to DataManager's member-benefits
 * stream and stores each result unfiltered. It then publishes a list state with expired promotions
 * removed. A five-second timer re-applies that date filter to the stored data, so promotions drop
 * off once their end date passes, without a reload. View callbacks either page in more promotions
 * through DataManager or emit one-shot navigation events. isLoadingPromotions is shared by the
 * stream callbacks and the paging guard, so a new page is requested only after the stream reports
 * that loading has finished.
 */
package be.meltemex.start2run.ui.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Header
import be.meltemex.start2run.model.MemberBenefitsData
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class MemberBenefitsViewModel : BaseViewModel() {

    private val challengeListItemsMutableLiveData = MutableLiveData<ListData>()
    val challengeListItemsLiveData: LiveData<ListData> = challengeListItemsMutableLiveData

    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    val showWebViewLiveData: LiveData<String> = showWebViewMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    /**
     * Paging guard: set when a page is requested and reset from each emission's
     * isLoadingPromotionItems, so repeated scroll-to-end calls request a page only once.
     */
    private var isLoadingPromotions = false

    /**
     * Latest unfiltered result; the timer filters from this copy and never writes back to it.
     */
    private var memberBenefitsData: MemberBenefitsData? = null

    /**
     * Timer ticks do nothing until the first result arrives, because memberBenefitsData is still
     * null.
     */
    init {
        getMemberBenefitsData()
        monitorActivePromotions()
    }

    fun onSettingsClicked() {
        AnalyticsHelper.onSettingsTapped()
        navigationMutableLiveData.value = Navigation.Settings
    }

    fun onPromotionsListScrolledToEnd() {
        // Skipped while a load is in flight or once DataManager reports there are no more pages.
        if (!isLoadingPromotions && !DataManager.isPromotionsEndReached()) {
            isLoadingPromotions = true
            DataManager.promotionsLoadNextPage()
        }
    }

    fun onArticleClicked(article: Article) {
        navigationMutableLiveData.value = Navigation.Browser(article.link)
    }

    fun onGetCodeClicked(promotionItem: PromotionItem) {
        navigationMutableLiveData.value = Navigation.MemberBenefitDetail(promotionItem.id)
    }

    fun onActionClicked(actionType: Header.ActionType) {
        when (actionType) {
            Header.ActionType.READ_ALL -> openAllArticles()
            else -> {}
        }
    }

    fun onReadAllArticlesClicked() {
        openAllArticles()
    }

    private fun getMemberBenefitsData() {
        loadingMutableLiveData.value = true
        // Set before the first fetch so that a scroll-to-end during it does not start paging.
        isLoadingPromotions = true
        val disposable = DataManager.getMemberBenefitsData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loadingMutableLiveData.value = false
                // Each emission decides whether paging may start again.
                isLoadingPromotions = it.isLoadingPromotionItems

                memberBenefitsData = it

                // Only the published copy is filtered; the stored data keeps every promotion.
                updateMemberBenefitsData(it.copy(promotionItems = filterActivePromotions(it.promotionItems)))

                // Update the seen promotion ids
                PreferencesHelper
                    .saveSeenPromotionIds(it.promotionItems.map { item ->
                        item.id.toString()
                    })
            }, {
                loadingMutableLiveData.value = false
                isLoadingPromotions = false
                checkError(it)
            })
        addDisposable(disposable)
    }

    private fun updateMemberBenefitsData(memberBenefitsData: MemberBenefitsData) {
        // The empty state needs zero promotions, zero articles and no promotion load pending; for
        // example, no items with isLoadingPromotionItems true still publishes MemberBenefits.
        challengeListItemsMutableLiveData.value =
            if (memberBenefitsData.promotionItems.isEmpty() &&
                                            !memberBenefitsData.isLoadingPromotionItems &&
                                            memberBenefitsData.articles.isEmpty())
                ListData.Empty
            else ListData.MemberBenefits(memberBenefitsData)
    }

    /**
     * An item with a null endDate is kept. endDate is compared with currentTimeMillis as epoch
     * milliseconds, so an item whose endDate equals the current time is dropped.
     */
    private fun filterActivePromotions(promotionItems: List<PromotionItem>): List<PromotionItem> =
        promotionItems.filter { it.endDate?.let { endDate -> System.currentTimeMillis() < endDate } ?: true }

    //region Monitor active Promotions on the list and filter out any that are expired
    private fun monitorActivePromotions() {
        // Ticks are handled on the main thread, the same thread where memberBenefitsData is
        // assigned.
        val disposable = Flowable
            // Repeat every 5 seconds
            .interval(5, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val oldList : List<PromotionItem>? = memberBenefitsData?.promotionItems
                memberBenefitsData?.let {
                    val filtered = filterActivePromotions(it.promotionItems)
                    // The comparison is against the stored unfiltered list, so an update is posted
                    // on every tick where any stored promotion has expired; when none has, the
                    // lists are equal and nothing is posted.
                    if (filtered != oldList) {
                        updateMemberBenefitsData(it.copy(promotionItems = filtered))
                    }
                }
            })
        addDisposable(disposable)
    }
    //endregion

    private fun openAllArticles() {
        navigationMutableLiveData.value = Navigation.Browser(ResourceProvider.getAllArticlesLink())
    }

    /**
     * State for the list: Empty, or the data to render.
     */
    sealed class ListData {
        object Empty : ListData()
        class MemberBenefits(val memberBenefitsData: MemberBenefitsData) : ListData()
    }

    sealed class Navigation {
        object Settings : Navigation()
        data class MemberBenefitDetail(val promotionId: Int) : Navigation()
        data class Browser(val url: String) : Navigation()
    }

    /**
     * Ignores modelClass and always builds a MemberBenefitsViewModel, hence the unchecked cast.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MemberBenefitsViewModel() as T
        }
    }
}
