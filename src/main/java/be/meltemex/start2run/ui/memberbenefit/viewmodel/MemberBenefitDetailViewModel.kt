/*
 * Drives a promotion detail screen. Construction starts a load of the promotion by id, and the
 * result is cached in promotionItem, which every click handler reads; until that load succeeds,
 * the handlers do nothing. Claiming a code republishes the same promotion three ways: first with
 * the leading flag of PromotionCodeListItem set true, then with it set false and either the new
 * code or, for a ClearApiException, the error message. Copying puts the code on the clipboard and
 * fires codeCopiedLiveData. The Factory passes the id and the clipboard into the constructor.
 */
package be.meltemex.start2run.ui.memberbenefit.viewmodel

import android.content.ClipData
import android.content.ClipboardManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.api.model.PromotionItemFull
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.ClearApiException
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.memberbenefit.model.PromotionCodeListItem
import be.meltemex.start2run.ui.memberbenefit.model.PromotionDataWrapper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MemberBenefitDetailViewModel(
    private val promotionId: Int,
    private val clipboardManager: ClipboardManager,
) : BaseViewModel() {

    /**
     * Both stay null until getPromotion succeeds. Every wrapper that is rebuilt later reuses
     * coachLanguage from that first load.
     */
    private var coachLanguage: String? = null
    private var promotionItem: PromotionItemFull? = null

    private val promotionMutableLiveData = MutableLiveData<PromotionDataWrapper>()
    val promotionLiveData: LiveData<PromotionDataWrapper> = promotionMutableLiveData

    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    val closeScreenLiveData: LiveData<Unit> = closeScreenMutableLiveData

    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    val showWebViewLiveData: LiveData<String> = showWebViewMutableLiveData

    private val codeCopiedMutableLiveData = SingleLiveEvent<Unit>()
    val codeCopiedLiveData: LiveData<Unit> = codeCopiedMutableLiveData

    /**
     * The load runs once per ViewModel instance, when the Factory creates it, not each time the
     * view subscribes.
     */
    init {
        getPromotion()
    }

    fun onCloseClicked() {
        closeScreenMutableLiveData.call()
    }

    fun onVisitWebshopClicked() {
        // A tap before the load completes is ignored, because promotionItem is still null.
        promotionItem?.let {
            showWebViewMutableLiveData.value = it.url
        }
    }

    fun onPromotionClicked() {
        promotionItem?.let {
            // A promotion that already has a code is never claimed again, so the tap then does
            // nothing.
            if (it.promotionCode == null) {
                claimPromotion(it.id)
            }
        }
    }

    fun onCopyCodeClicked() {
        // Both a loaded item and a code are required. "Promotion code" is only the clip's label;
        // it.code is the text that gets copied.
        promotionItem?.promotionCode?.let {
            val clip = ClipData.newPlainText("Promotion code", it.code)
            clipboardManager.setPrimaryClip(clip)
            codeCopiedMutableLiveData.call()
        }
    }

    private fun getPromotion() {
        // Loading is raised before the request and lowered in both the success and the error
        // callbacks.
        loadingMutableLiveData.value = true
        // The request runs on the io scheduler and results arrive on the main thread, which
        // LiveData.value assignments require.
        val disposable = DataManager.getPromotion(promotionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    loadingMutableLiveData.value = false
                    coachLanguage = it.coachLanguage
                    promotionItem = it
                    // The third slot is null here; the claim error path fills that slot with the
                    // server's error message.
                    promotionMutableLiveData.value = PromotionDataWrapper(
                        it,
                        PromotionCodeListItem(false, it.promotionCode, null, coachLanguage, it.hasPromotionCode)
                    )
                },
                {
                    loadingMutableLiveData.value = false
                    checkError(it)
                }
            )
        addDisposable(disposable)
    }

    /**
     * This parameter shadows the constructor's promotionId. The caller passes the loaded item's
     * id.
     */
    private fun claimPromotion(promotionId: Int) {
        // The item is republished with the leading flag true before the request starts. The
        // success path and the ClearApiException path later set that flag back to false.
        promotionItem?.let {
            promotionMutableLiveData.value = PromotionDataWrapper(
                it,
                PromotionCodeListItem(true, it.promotionCode, null, coachLanguage, it.hasPromotionCode)
            )
        }
        val disposable = DataManager.claimPromotion(promotionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { newCode ->
                    promotionItem = promotionItem?.copy(promotionCode = newCode)
                    promotionItem?.let {
                        promotionMutableLiveData.value = PromotionDataWrapper(
                            it,
                            PromotionCodeListItem(false, it.promotionCode, null, coachLanguage, it.hasPromotionCode)
                        )
                    }
                },
                {
                    // The handler is keyed on ClearApiException. Its lambda republishes the
                    // unchanged item with the flag false and the exception's errorMessage in the
                    // third slot.
                    checkError(
                        it,
                        ErrorHandler(ClearApiException::class.java) { throwable ->
                            promotionItem?.let {
                                promotionMutableLiveData.value = PromotionDataWrapper(
                                    it,
                                    PromotionCodeListItem(
                                        false,
                                        it.promotionCode,
                                        (throwable as ClearApiException).errorMessage,
                                        coachLanguage,
                                        it.hasPromotionCode
                                    )
                                )
                            }
                        }
                    )
                }
            )
        addDisposable(disposable)
    }

    /**
     * The Factory lets the ViewModel take constructor arguments. create ignores modelClass and
     * always builds this type.
     */
    class Factory(
        private val promotionId: Int,
        private val clipboardManager: ClipboardManager,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MemberBenefitDetailViewModel(promotionId, clipboardManager) as T
        }
    }
}
