/*
 * Keeps coach images downloaded: while the app process is in the foreground it listens for changes
 * to the stored coach asset URLs and downloads each new value, and it can also return a
 * Completable that fetches a coach's three required assets. init creates the single instance,
 * whose init block registers it as a process lifecycle observer. ON_START attaches the preference
 * listeners. ON_STOP detaches them and cancels pending downloads through the shared
 * CompositeDisposable.
 */
package be.meltemex.start2run.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Coach
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class CoachAssetsHelper private constructor() : LifecycleObserver {

    companion object {
        private var instance: CoachAssetsHelper? = null

        fun init() {
            instance = CoachAssetsHelper()
        }

        fun getInstance(): CoachAssetsHelper {
            // Throws until init has run, so getInstance must not be reached before application
            // startup calls init.
            return instance
                ?: throw IllegalStateException("Init must be called from the application class before calling getInstance.")
        }

        /**
         * Checks whether the coach audio package minimum version is supported by this app version.
         */
        fun isCoachCompatibleWithApp(coachAudioPackageMinVersion: String): Boolean {
            // Compares dot-separated parts left to right and stops at the first part that differs.
            // A missing, non-numeric or empty part counts as 0, and any "-suffix" is dropped
            // first. Example: "4.2" against "4.1.1" is equal at index 0, then 2 > 1 at index 1, so
            // the result is false. "4.1" is padded to 4.1.0 and returns true.
            val delimiter = "."
            val coachPkgVersion = coachAudioPackageMinVersion.split(delimiter)
            val appVersion = "4.1.1".split(delimiter)
            val max = kotlin.math.max(coachPkgVersion.size, appVersion.size)
            for (i in 0 until max) {
                val coachPkgNumber =
                    coachPkgVersion.getOrNull(i)?.substringBefore("-")?.toIntOrNull() ?: 0
                val appNumber = appVersion.getOrNull(i)?.substringBefore("-")?.toIntOrNull() ?: 0
                if (coachPkgNumber > appNumber) {
                    return false
                } else if (appNumber > coachPkgNumber) {
                    return true
                }
            }
            // All parts are equal, so a minimum version equal to the app version is compatible.
            return true
        }
    }

    private val disposables = CompositeDisposable()

    init {
        // Without this registration, the ON_START and ON_STOP callbacks below would never fire.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationStarted() {
        // Each listener passes this instance as the key that the matching stop call in
        // onApplicationStopped uses to remove it.
        PreferencesHelper.startListeningForChangesInCoachAssetOnboarding(this) {
            startImageDownload(it)
        }
        PreferencesHelper.startListeningForChangesInCoachAssetAvatar(this) {
            startImageDownload(it)
        }
        PreferencesHelper.startListeningForChangesInCoachAssetHeader(this) {
            startImageDownload(it)
        }
        PreferencesHelper.startListeningForChangesInCoachAssetCoachShareList(this) {
            // A null list becomes an empty array, which startImageDownload ignores.
            startImageDownload(*it?.toTypedArray() ?: emptyArray())
        }
        PreferencesHelper.startListeningForChangesInCoachAssetGenericShareList(this) {
            startImageDownload(*it?.toTypedArray() ?: emptyArray())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStopped() {
        PreferencesHelper.stopListeningForChangesInCoachAssetOnboarding(this)
        PreferencesHelper.stopListeningForChangesInCoachAssetAvatar(this)
        PreferencesHelper.stopListeningForChangesInCoachAssetHeader(this)
        PreferencesHelper.stopListeningForChangesInCoachAssetCoachShareList(this)
        PreferencesHelper.stopListeningForChangesInCoachAssetGenericShareList(this)
        // clear disposes the running downloads but keeps the container usable, so the next
        // ON_START can add to it again.
        disposables.clear()
    }

    /**
     * Returned without schedulers or a subscription. The caller chooses the threads, and the
     * result is not tracked in disposables, so ON_STOP does not cancel it.
     */
    fun downloadRequiredCoachAssets(coach: Coach): Completable {
        return ImageLoader.downloadImages(
            coach.theme.assets.avatar,
            coach.theme.assets.header,
            coach.theme.assets.onboardingBackground
        )
    }

    private fun startImageDownload(vararg url: String?) {
        // Null and empty URLs are dropped, and nothing is started when none remain.
        val urls = url.filterNotNull().filter { it.isNotEmpty() }.toTypedArray()
        if (urls.isNotEmpty()) {
            disposables.add(
                ImageLoader
                    .downloadImages(*urls)
                    .onErrorComplete()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, {})
            )
        }
    }

}
