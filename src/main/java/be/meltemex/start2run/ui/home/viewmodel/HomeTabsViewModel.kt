/*
 * Drives the tabbed home screen. Tab clicks log analytics and fire the profile, home or challenges
 * event, and award clicks set or clear the award shown. On creation it listens for changes to seen
 * promotions, fires the home event, refreshes audio files, checks cached run sessions, loads
 * promotions and watches sync status. Each Rx subscription is passed to addDisposable, and the
 * promotions listener is removed in onCleared.
 */
package be.meltemex.start2run.ui.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.AwardWrapper
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.RefreshAudioFilesHelper
import be.meltemex.start2run.utils.SingleLiveEvent
import be.meltemex.start2run.utils.SyncHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeTabsViewModel(private val refreshAudioFilesHelper: RefreshAudioFilesHelper,
                        private val syncHelper: SyncHelper) : BaseViewModel() {

    private val showProfileMutableLiveData = SingleLiveEvent<Unit>()
    val showProfileLiveData: LiveData<Unit>
        get() = this.showProfileMutableLiveData

    private val showHomeMutableLiveData = SingleLiveEvent<Unit>()
    val showHomeLiveData: LiveData<Unit>
        get() = this.showHomeMutableLiveData

    private val showChallengesMutableLiveData = SingleLiveEvent<Unit>()
    val showChallengesLiveData: LiveData<Unit>
        get() = this.showChallengesMutableLiveData

    private val showUnsavedRunSessionsAlertMutableLiveData = SingleLiveEvent<Unit>()
    val showUnsavedRunSessionsAlertLiveData: LiveData<Unit>
        get() = this.showUnsavedRunSessionsAlertMutableLiveData

    private val awardMutableLiveData = MutableLiveData<AwardWrapper>()
    val awardLiveData: LiveData<AwardWrapper>
        get() = this.awardMutableLiveData

    private val showPromotionsBadgeMutableLiveData = MutableLiveData<Boolean>(false)
    val showPromotionsBadgeLiveData: LiveData<Boolean>
        get() = this.showPromotionsBadgeMutableLiveData

    /**
     * Set true in onScreenBecameVisible and set back to false by the sync status subscriber.
     */
    private var syncInProgress: Boolean = false

    init {
        // Each change to the seen promotions reruns getPromotions so the badge stays current; the
        // same this is passed to stopListening in onCleared.
        PreferencesHelper.startListeningForChangesInSeenPromotions(this) { getPromotions() }
        // The home event is fired before any click, so the home tab is what the screen first
        // receives.
        showHomeMutableLiveData.call()
        refreshAudioFilesHelper.refresh()
        checkUnsavedRunSessions()
        getPromotions()
        listenToSyncStatus()
    }

    override fun onCleared() {
        super.onCleared()
        PreferencesHelper.stopListeningForChangesInSeenPromotions(this)
    }

    fun onProfileTabClicked() {
        AnalyticsHelper.onProfileTapped()
        showProfileMutableLiveData.call()
    }

    fun onHomeTabClicked() {
        AnalyticsHelper.onRunTapped()
        showHomeMutableLiveData.call()
    }

    fun onChallengesTabClicked() {
        AnalyticsHelper.onArticlesTapped()
        showChallengesMutableLiveData.call()
    }

    fun onScreenBecameVisible() {
        syncInProgress = true
        syncHelper.startSync()
    }

    fun onAwardClicked(award: Award) {
        // The award is only published when both earnedAward and its trainingSession are non-null;
        // otherwise the click does nothing.
        award.earnedAward?.let { earnedAward ->
            earnedAward.trainingSession?.let { trainingSession ->
                awardMutableLiveData.value = AwardWrapper(earnedAward, award, trainingSession)
            }
        }
    }

    fun onCloseAwardClicked() {
        AnalyticsHelper.onMedalClose()
        // Setting null tells observers that no award is shown.
        awardMutableLiveData.value = null
    }

    @Suppress("UNUSED_VALUE")
    private fun listenToSyncStatus() {
        // distinctUntilChanged drops repeated statuses, so after startSync a sequence such as
        // SYNCING then a different status clears the flag on that second status; a status that
        // does not change emits nothing.
        val disposable = SyncHelper.getSyncStatusObservable()
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ syncStatus ->
                    if (syncInProgress && syncStatus != SyncHelper.Status.SYNCING) {
                        syncInProgress = false
                    }
                }, {
                    // Ignore errors.
                })
        addDisposable(disposable)
    }

    @Suppress("UNUSED_VALUE")
    private fun checkUnsavedRunSessions() {
        // firstOrError takes only the first cached list, so the alert fires at most once for each
        // check; an empty stream ends in the ignored error branch.
        val disposable = DataManager.getRunSessionsFromCache()
                .firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ runSessions ->
                    if (runSessions.isNotEmpty()) {
                        showUnsavedRunSessionsAlertMutableLiveData.call()
                    }
                }, {
                    // Ignore errors.
                })
        addDisposable(disposable)
    }

    @Suppress("UNUSED_VALUE")
    private fun getPromotions() {
        val disposable = DataManager.getPromotions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ promotions ->
                    val seenIds = PreferencesHelper.getSeenPromotionIds()
                    // A promotion with id 7 is treated as seen when the seen ids contain "7",
                    // because ids are compared as strings.
                    val unseenPromotions = promotions.filter { !seenIds.contains(it.id.toString()) }
                    // The badge is true when at least one promotion is unseen; an empty promotion
                    // list sets it to false.
                    showPromotionsBadgeMutableLiveData.value = unseenPromotions.isNotEmpty()
                }, {
                    // Ignore errors.
                })
        addDisposable(disposable)
    }

    class Factory(private val refreshAudioFilesHelper: RefreshAudioFilesHelper,
                  private val syncHelper: SyncHelper) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // modelClass is not checked, so this factory always returns a HomeTabsViewModel built
            // from its two helpers and casts it to T.
            return HomeTabsViewModel(refreshAudioFilesHelper, syncHelper) as T
        }
    }
}
