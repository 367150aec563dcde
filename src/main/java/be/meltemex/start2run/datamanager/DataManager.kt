/*
 * Acts as the app's single entry point for remote data, local cache and stored preferences,
 * sitting in front of ApiManager, DatabaseManager, FileHelper and PreferencesHelper. Every login
 * or user-changing call ends in saveUserInCache, which pushes the user into userSubject and copies
 * its fields into preferences, the crash and feedback SDKs, and the coach settings. Shared
 * BehaviorSubjects hold in-memory state between calls. The scheme invalidator re-runs scheme
 * fetches. The added and removed run lists patch the paged run history. The way point map holds
 * loaded traces, and the chat subjects layer locally received messages over the paged chat. init
 * must run before any call that touches fileHelper.
 */
package be.meltemex.start2run.datamanager

import android.content.Context

import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.api.model.AudioPackageResponse
import be.meltemex.start2run.api.model.HeartRateTraceWrapper
import be.meltemex.start2run.api.model.PromotionCode
import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.api.model.PromotionItemFull
import be.meltemex.start2run.api.model.TrainingIntroResponse
import be.meltemex.start2run.database.DatabaseManager
import be.meltemex.start2run.database.entities.TreadmillHistoryEntity
import be.meltemex.start2run.exceptions.FailedLoginException
import be.meltemex.start2run.model.AppUpdateInfo
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.Bundle
import be.meltemex.start2run.model.ChatMessage
import be.meltemex.start2run.model.Coach
import be.meltemex.start2run.model.HeartbeatZones
import be.meltemex.start2run.model.Integration
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.MemberBenefitsData
import be.meltemex.start2run.model.ProfileData
import be.meltemex.start2run.model.RawWayPoint
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.RunSessionSegment
import be.meltemex.start2run.model.RunSessionWayPoint
import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.meltemex.start2run.model.SchemeCategory
import be.meltemex.start2run.model.SchemeDetail
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSession
import be.meltemex.start2run.model.UnsavedRunSession
import be.meltemex.start2run.model.User
import be.meltemex.start2run.paging.PagedResultsLoaderUseCase
import be.meltemex.start2run.service.model.gps.WayPoint
import be.meltemex.start2run.utils.AppsFlyerHelper
import be.meltemex.start2run.utils.CoachAssetsHelper
import be.meltemex.start2run.utils.FileHelper
import be.meltemex.start2run.utils.HeartZonesUtil
import be.meltemex.start2run.utils.PreferencesHelper

import com.android.billingclient.api.Purchase
import com.apptentive.android.sdk.Apptentive
import com.bugsnag.android.Bugsnag

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import java.io.File

import okhttp3.ResponseBody

/**
 * A process-wide singleton, so every subject and paging loader below is shared by all callers. An
 * emission caused by one screen reaches every other subscriber of the same stream.
 */
object DataManager {

    /**
     * Assigned only by init. getRunSessionTrace and deleteRunSession read it, and Kotlin throws
     * UninitializedPropertyAccessException if either runs before init.
     */
    private lateinit var fileHelper: FileHelper

    /**
     * Each list has its own loader, and the loader lives as long as the process. The loadNextPage
     * and endReached wrappers further down act on the same instances that getProfileData,
     * getChatMessages and getMemberBenefitsData subscribe to.
     */
    private val medalsPagedResultLoaderUseCase = PagedResultsLoaderUseCase<Award>()
    private val runSessionsPagedResultLoaderUseCase = PagedResultsLoaderUseCase<RunSession>()
    private val chatMessagesPagedResultsLoaderUseCase = PagedResultsLoaderUseCase<ChatMessage>()
    private val promotionsPagedResultsLoaderUseCase = PagedResultsLoaderUseCase<PromotionItem>()

    /**
     * Declared var because getChatMessages swaps in a fresh subject on every call. Messages are
     * inserted at index 0 in batches, so the list is newest first. Callers that subscribed through
     * an earlier getChatMessages call stay attached to the replaced instance.
     */
    private var newChatMessagesSubject =
        BehaviorSubject.createDefault(mutableListOf<ChatMessage>())
    /**
     * Has no default value, so it emits nothing until saveUserInCache runs at least once. getUser
     * therefore starts its stream with an API fetch.
     */
    private val userSubject = BehaviorSubject.create<User>()
    /**
     * Maps a run session id to its loaded trace. getRunSessionTrace mutates this map in place and
     * re-emits it, which makes the profile stream recompute and attach the new way points.
     */
    private val runSessionWayPointsSubject = BehaviorSubject
        .createDefault(mutableMapOf<Int, List<RunSessionWayPoint>>())
    /**
     * Holds the ids of runs deleted through deleteRunSession. getProfileData filters these ids out
     * of the paged server list, so a deleted run disappears without reloading any page.
     */
    private val removedRunSessionsSubject =
        BehaviorSubject.createDefault(mutableListOf<Int>())
    /**
     * Holds runs saved through saveRunSession. getProfileData puts them in front of the paged
     * server list so a new run shows up at once.
     */
    private val addedRunSessionsSubject =
        BehaviorSubject.createDefault(mutableListOf<RunSession>())
    /**
     * Created without a default, so a subscriber of getLatestChatMessage waits until the first
     * coach message arrives. After that it gets the most recent one replayed.
     */
    private val latestChatMessageSubject = BehaviorSubject.create<ChatMessage>()

    /**
     * The Boolean value carries no meaning; only the emission counts. The default gives one fetch
     * on subscription, and each later onNext(true) triggers one more scheme reload.
     */
    private val schemeInvalidator = BehaviorSubject.createDefault(true)

    /**
     * Must be called before getRunSessionTrace or deleteRunSession is used, because those two rely
     * on fileHelper.
     */
    fun init(context: Context) {
        fileHelper = FileHelper(context)
    }

    /**
     * Both tokens are stored in doOnSuccess, so they are saved before the getUser request is made.
     * If the login call itself fails, nothing is stored. If only the user fetch fails, logout
     * clears the half-finished session and then the original error is re-emitted to the caller.
     */
    fun logIn(username: String, password: String): Single<User> {
        return ApiManager.logIn(username, password)
            .doOnSuccess { loginResponse ->
                PreferencesHelper.saveAccessToken(loginResponse.accessToken)
                PreferencesHelper.saveRefreshToken(loginResponse.refreshToken)
            }
            .flatMap {
                ApiManager.getUser()
                    .doOnSuccess { saveUserInCache(it) }
                    .onErrorResumeNext { error -> logout().andThen(Single.error(error)) }
            }
    }

    /**
     * Follows the same token-then-user sequence as logIn. The starting point is a token passed in
     * by the caller instead of a username and password.
     */
    fun logInWithFacebookToken(token: String): Single<User> {
        return ApiManager.logInWithFacebookToken(token)
            .doOnSuccess { loginResponse ->
                PreferencesHelper.saveAccessToken(loginResponse.accessToken)
                PreferencesHelper.saveRefreshToken(loginResponse.refreshToken)
            }
            .flatMap {
                ApiManager.getUser()
                    .doOnSuccess { saveUserInCache(it) }
                    .onErrorResumeNext { error -> logout().andThen(Single.error(error)) }
            }
    }

    /**
     * Follows the same sequence as logIn. A failed user fetch logs out and then passes the
     * original error on.
     */
    fun logInWithParseToken(token: String): Single<User> {
        return ApiManager.logInWithParseToken(token)
            .doOnSuccess { loginResponse ->
                PreferencesHelper.saveAccessToken(loginResponse.accessToken)
                PreferencesHelper.saveRefreshToken(loginResponse.refreshToken)
            }
            .flatMap {
                ApiManager.getUser()
                    .doOnSuccess { saveUserInCache(it) }
                    .onErrorResumeNext { error -> logout().andThen(Single.error(error)) }
            }
    }

    /**
     * Follows the same sequence as logIn. The whole loginData string is handed to the API as is.
     */
    fun logInWithAppleToken(loginData: String): Single<User> {
        return ApiManager.logInWithAppleToken(loginData)
            .doOnSuccess { loginResponse ->
                PreferencesHelper.saveAccessToken(loginResponse.accessToken)
                PreferencesHelper.saveRefreshToken(loginResponse.refreshToken)
            }
            .flatMap {
                ApiManager.getUser()
                    .doOnSuccess { saveUserInCache(it) }
                    .onErrorResumeNext { error -> logout().andThen(Single.error(error)) }
            }
    }

    /**
     * Stores the tokens and then fetches the user, as the login methods do. When the user fetch
     * fails, the original error is replaced by FailedLoginException. That lets callers tell apart
     * an account that was created but has no usable session from a registration that failed.
     */
    fun register(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ): Single<User> {
        return ApiManager.register(firstName, lastName, email, password)
            .doOnSuccess { loginResponse ->
                PreferencesHelper.saveAccessToken(loginResponse.accessToken)
                PreferencesHelper.saveRefreshToken(loginResponse.refreshToken)
            }
            .flatMap {
                ApiManager.getUser()
                    .doOnSuccess { saveUserInCache(it) }
                    .onErrorResumeNext {
                        logout().andThen(
                            Single.error(
                                FailedLoginException("Registering the user succeeded, but an additional login is required.")
                            )
                        )
                    }
            }
    }

    fun sendForgotPasswordLink(email: String): Completable {
        return ApiManager.sendForgotPasswordLink(email)
    }

    /**
     * onErrorComplete makes a failed server logout still continue with the local cleanup. The
     * cached unsaved run sessions are deleted first. The preferences and SDK user data are cleared
     * only if that delete completes; a database error skips doOnComplete and leaves them in place.
     */
    fun logout(logOutInApi: Boolean = true): Completable {
        val logOutInApiCompletable = if (logOutInApi)
            ApiManager.logout()
        else
            Completable.complete()

        return logOutInApiCompletable
            .onErrorComplete()
            .andThen(deleteRunSessionsFromCache())
            .doOnComplete {
                PreferencesHelper.clearUser()

                Bugsnag.clearUser()
                Apptentive.removeCustomPersonData("Customer ID")
            }
    }

    /**
     * Fetches the AppsFlyer data first and sends it along with the purchase. refreshUser then
     * reloads the user so the new subscription is cached. Because refreshUser swallows its own
     * errors, the result depends only on the subscribe request.
     */
    fun subscribe(packageName: String, productId: String, purchaseToken: String): Completable {
        return AppsFlyerHelper.getInstance().getAppsFlyerData().flatMapCompletable { appsFlyerData ->
            ApiManager.subscribe(packageName, productId, purchaseToken, appsFlyerData)
                .andThen(refreshUser())
        }
    }

    /**
     * flatMapCompletable subscribes to all purchase requests concurrently. Any single failure
     * fails the whole Completable and skips refreshUser. An empty list completes at once and still
     * refreshes the user.
     */
    fun subscribeMultiple(purchases: List<Purchase>): Completable {
        return AppsFlyerHelper.getInstance().getAppsFlyerData().flatMapCompletable { appsFlyerData ->
            Flowable.fromIterable(purchases)
                .flatMapCompletable { purchase ->
                    ApiManager.subscribe(purchase.packageName, purchase.sku, purchase.purchaseToken, appsFlyerData)
                }
                .andThen(refreshUser())
        }
    }

    /**
     * Sends the same requests as subscribeMultiple. Here refreshUser is chained onto the outer
     * Completable, so it runs once the AppsFlyer lookup and every subscribe call have completed.
     */
    fun restorePurchases(purchases: List<Purchase>): Completable {
        return AppsFlyerHelper.getInstance().getAppsFlyerData().flatMapCompletable { appsFlyerData ->
            Flowable.fromIterable(purchases)
                .flatMapCompletable { purchase ->
                    ApiManager.subscribe(purchase.packageName, purchase.sku, purchase.purchaseToken, appsFlyerData)
                }
        }.andThen(refreshUser())
    }

    /**
     * Each invalidator emission starts a new API fetch. LATEST backpressure keeps only the newest
     * pending trigger. An API error terminates this Flowable, so later invalidations are not seen
     * by that subscriber.
     */
    fun getSchemeCategories(): Flowable<List<SchemeCategory>> {
        return schemeInvalidator
            .toFlowable(BackpressureStrategy.LATEST)
            .flatMapSingle { ApiManager.getSchemeCategories() }
    }

    /**
     * Requests the scheme and its trainings together through zip, and both must succeed. The pair
     * is fetched again after clearSchemeProgress, clearSchemesProgress or saveRunSession signals
     * the invalidator.
     */
    fun getSchemeDetailWithUpdates(schemeId: Int): Flowable<SchemeDetail> {
        return schemeInvalidator
            .toFlowable(BackpressureStrategy.LATEST)
            .flatMapSingle {
                val schemeObservable = ApiManager.getScheme(schemeId)
                val trainingsObservable = ApiManager.getTrainings(schemeId)

                return@flatMapSingle Single.zip(schemeObservable, trainingsObservable)
                { scheme, trainings -> SchemeDetail(scheme, trainings) }
            }
    }

    /**
     * A one-shot version of getSchemeDetailWithUpdates that does not follow invalidations.
     */
    fun getSchemeDetail(schemeId: Int): Single<SchemeDetail> {
        val schemeObservable = ApiManager.getScheme(schemeId)
        val trainingsObservable = ApiManager.getTrainings(schemeId)

        return Single.zip(schemeObservable, trainingsObservable)
        { scheme, trainings -> SchemeDetail(scheme, trainings) }
    }

    /**
     * Signals only after the server confirms, so open scheme streams reload the cleared progress
     * instead of stale data.
     */
    fun clearSchemeProgress(schemeId: Int): Completable {
        return ApiManager.clearSchemeProgress(schemeId)
            .doOnComplete { schemeInvalidator.onNext(true) }
    }

    fun clearSchemesProgress(): Completable {
        return ApiManager.clearSchemesProgress()
            .doOnComplete { schemeInvalidator.onNext(true) }
    }

    fun getTraining(trainingId: Int): Single<Training> = ApiManager.getTraining(trainingId)

    /**
     * Returns a Maybe, so callers must handle it completing without a value. saveUserInCache fills
     * this cache with the user's selected training.
     */
    fun getCachedTraining(trainingId: Int): Maybe<Training> =
        DatabaseManager.getInstance().getTraining(trainingId)

    fun cacheTraining(training: Training) {
        DatabaseManager.getInstance().saveTraining(training)
    }

    /**
     * On each subscription startWith emits the API user first and then switches to userSubject.
     * The API user was already pushed into the subject by saveUserInCache, so the subject replays
     * that same value. distinctUntilChanged drops the replay when the two are equal. If the API
     * call fails, the whole stream errors before any subject update arrives.
     */
    fun getUser(): Flowable<User> {
        return userSubject
            .startWith(ApiManager.getUser().doOnSuccess { saveUserInCache(it) }.toObservable())
            .distinctUntilChanged()
            .toFlowable(BackpressureStrategy.LATEST)
    }

    fun getUserOnce(): Single<User> {
        return ApiManager.getUser().doOnSuccess { saveUserInCache(it) }
    }

    /**
     * combineLatest emits only after all seven sources have produced a value. The two paged
     * sources drop loading states that carry no data, so the list is not blanked while a page
     * loads. hasUnsavedRunSessions comes from the run sessions in the local database.
     */
    fun getProfileData(): Flowable<ProfileData> {
        val userFlowable = getUser()
        val medalsFlowable = medalsPagedResultLoaderUseCase.getPagedResults { page ->
            ApiManager.getMedals(page)
        }
            .toFlowable(BackpressureStrategy.LATEST)
            .filter { !it.loading || it.data != null }
        val runSessionsFlowable = runSessionsPagedResultLoaderUseCase.getPagedResults { page ->
            ApiManager.getRunSessions(page)
        }
            .toFlowable(BackpressureStrategy.LATEST)
            .filter { !it.loading || it.data != null }
        val runSessionWayPointsFlowable = runSessionWayPointsSubject
            .toFlowable(BackpressureStrategy.LATEST)
        val removedRunSessionFlowable = removedRunSessionsSubject
            .toFlowable(BackpressureStrategy.LATEST)
        val addedRunSessionsFlowable = addedRunSessionsSubject
            .toFlowable(BackpressureStrategy.LATEST)
        val hasUnsavedRunSessionsFlowable = getRunSessionsFromCache().map { it.isNotEmpty() }

        // Both lists are reset on every call, before combining. Run changes from an earlier
        // profile stream are therefore not applied to the freshly loaded pages.
        removedRunSessionsSubject.onNext(mutableListOf())
        addedRunSessionsSubject.onNext(mutableListOf())

        // Worked example: added [5], paged [5, 4, 3] and removed [4]. Concatenation gives [5, 5,
        // 4, 3]. distinctBy keeps the first occurrence, so the locally added copy of 5 wins,
        // giving [5, 4, 3]. Filtering the removed id gives [5, 3]. Each run is then paired with
        // its cached way points, or null when none are loaded.
        return Flowable.combineLatest(
            userFlowable,
            medalsFlowable,
            runSessionsFlowable,
            runSessionWayPointsFlowable,
            removedRunSessionFlowable,
            addedRunSessionsFlowable,
            hasUnsavedRunSessionsFlowable
        ) { user, medals, runSessions, runSessionWayPoints, removedRunSessions, addedRunSessions, hasUnsavedRunSessions ->
            ProfileData(
                user,
                medals.data ?: emptyList(),
                medals.loading,
                (addedRunSessions + (runSessions.data ?: emptyList()))
                    .distinctBy { it.id }
                    .filter { !removedRunSessions.contains(it.id) }
                    .map {
                        RunSessionWayPointsWrapper(it, runSessionWayPoints[it.id], null)
                    },
                runSessions.loading,
                !user.isTrainingSessionsMigrated(),
                hasUnsavedRunSessions,
            )
        }
    }

    /**
     * Forwards to the medals loader shared with getProfileData; the other LoadNextPage and
     * EndReached wrappers work the same way for their own loaders.
     */
    fun medalsLoadNextPage() {
        medalsPagedResultLoaderUseCase.loadNextPage()
    }

    fun isMedalsPagingEndReached(): Boolean {
        return medalsPagedResultLoaderUseCase.endReached
    }

    fun runSessionsLoadNextPage() {
        runSessionsPagedResultLoaderUseCase.loadNextPage()
    }

    fun isRunSessionsPagingEndReached(): Boolean {
        return runSessionsPagedResultLoaderUseCase.endReached
    }

    /**
     * Errors are swallowed, so code that chains this with andThen, such as the subscribe methods,
     * is never failed by a user reload.
     */
    fun refreshUser(): Completable {
        return ApiManager.getUser()
            .doOnSuccess { saveUserInCache(it) }
            .ignoreElement()
            .onErrorComplete()
    }

    /**
     * The avatar is uploaded before the profile update. With no file, the empty string is turned
     * into null by ifEmpty, so the update request carries no avatar URL. A failed upload aborts
     * the update, and the user cache is then left unchanged.
     */
    fun updateUser(
        avatarFile: File?,
        firstName: String,
        lastName: String,
        gender: User.Gender?,
        birthdate: Long?,
        bodyWeight: Float
    ): Completable {
        val avatarSingle = avatarFile?.let { ApiManager.uploadAvatar(it) } ?: Single.just("")

        return avatarSingle.flatMap { avatarUrl ->
            ApiManager.updateUser(
                avatarUrl.ifEmpty { null },
                firstName,
                lastName,
                gender,
                birthdate,
                bodyWeight
            )
        }.doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    /**
     * Sends the caller's answers with the profile completion request and caches the user returned
     * by the server.
     */
    fun setProfileCompleted(gender: User.Gender?, birthDate: Long?, receiveNewsLetter: Boolean): Completable {
        return ApiManager.completeProfile(birthDate, gender, receiveNewsLetter).doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    /**
     * Sends the same completion request as setProfileCompleted, but passes no profile fields.
     */
    fun skipCompleteProfile(): Completable {
        return ApiManager.completeProfile().doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    /**
     * Sends the two limits with null zones. updateManualHeartRateZones does the opposite, which
     * keeps the two ways of setting heart rate separate within one API call.
     */
    fun updateHeartRateBpm(minBpm: Int, maxBpm: Int): Completable {
        return ApiManager.updateHeartRateBpm(minBpm, maxBpm, null).doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    fun updateManualHeartRateZones(
        recovery: List<Int>,
        extensive: List<Int>,
        intensive: List<Int>,
        interval: List<Int>,
        resistance: List<Int>,
    ): Completable {
        // Each list is passed through as given. saveUserInCache later reads index 0 of each
        // returned zone as its minimum and index 1 as its maximum.
        val heartbeatZones = HeartbeatZones(recovery, extensive, intensive, interval, resistance)
        return ApiManager.updateHeartRateBpm(null, null, heartbeatZones).doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    fun updateUserSettings(receiveNewsLetter: Boolean): Completable {
        return ApiManager.updateUserSettings(receiveNewsLetter).doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    /**
     * The coach assets are downloaded before the settings change. A failed download therefore
     * leaves the server coach unchanged. A failure in the follow-up chat is ignored, so the switch
     * still completes.
     */
    fun updateCoach(coach: Coach): Completable {
        return CoachAssetsHelper.getInstance().downloadRequiredCoachAssets(coach)
            .andThen(ApiManager.updateUserSettings(coach = coach))
            .doOnSuccess { saveUserInCache(it) }
            .flatMapCompletable {
                // Switching coaches makes a new chat message available.
                sendNewCoachChat()
                    .onErrorComplete()
            }
    }

    fun saveSelectedTraining(selectedTrainingId: Int): Completable {
        return ApiManager.saveSelectedTraining(selectedTrainingId).doOnSuccess { saveUserInCache(it) }.ignoreElement()
    }

    /**
     * Only a failure to fetch the run session fails this Single. A failed trace falls back to an
     * empty list, which takeUnless turns into null. A failed heart rate trace falls back to a null
     * wrapper. Both fetches run in parallel through zip.
     */
    fun getSavedRunOverviewData(runSessionId: Int): Single<RunSessionWayPointsWrapper> {
        return ApiManager.getRunSession(runSessionId)
            .flatMap { runSession ->
                val runSessionWayPointsSingle = if (runSession.traceUrl.isNullOrEmpty()) {
                    Single.just(emptyList())
                } else {
                    getRunSessionTrace(runSessionId, runSession.traceUrl).onErrorReturn { emptyList() }
                }

                val heartRateTraceSingle = (if (runSession.heartbeatTrace.isNullOrEmpty()) {
                    Single.just(HeartRateTraceWrapper(null))
                } else {
                    ApiManager.getHeartbeatTrace(runSession.heartbeatTrace).map {
                        HeartRateTraceWrapper(it)
                    }
                }).onErrorReturn { HeartRateTraceWrapper(null) }

                Single.zip(runSessionWayPointsSingle, heartRateTraceSingle) { wayPoints, heartRate ->
                    RunSessionWayPointsWrapper(
                        runSession,
                        wayPoints.takeUnless { it.isEmpty() },
                        heartRate.heartRateTraceData,
                    )
                }
            }
    }

    fun downloadAudioPackage(version: String, audioPackageBaseUrl: String): Single<AudioPackageResponse> {
        return ApiManager.downloadAudioPackage(version, audioPackageBaseUrl)
    }

    fun downloadAudioName(name: String, audioPackageBaseUrl: String): Single<ResponseBody> {
        return ApiManager.downloadAudioName(name, audioPackageBaseUrl)
    }

    fun downloadAudioIntro(trainingId: Int): Maybe<TrainingIntroResponse> {
        return ApiManager.downloadAudioIntro(trainingId)
    }

    /**
     * Looks up the trace first in the in-memory map, then in the file cache, then from the
     * network. A network result is written to the file cache. Every successful result is also
     * stored in the map. Example: a first call downloads the trace and saves the file; after a
     * restart the file is used; a later call in the same process is served from the map.
     */
    fun getRunSessionTrace(runSessionId: Int, storageUrl: String): Single<List<RunSessionWayPoint>> {
        val wayPointsSingle =
            if (runSessionWayPointsSubject.value?.containsKey(runSessionId) == true) {
                Single.just(runSessionWayPointsSubject.value?.get(runSessionId))
            } else {
                if (fileHelper.hasRunSessionWayPointsFileInCache(storageUrl)) {
                    Single.fromCallable { fileHelper.getRunSessionWayPoints(storageUrl) }
                } else {
                    ApiManager.getRunSessionTrace(storageUrl).doOnSuccess {
                        fileHelper.saveRunSessionWayPoints(storageUrl, it)
                    }
                }
            }

        return wayPointsSingle.doOnSuccess { runSessionWayPoints ->
            val currentWayPoints = runSessionWayPointsSubject.value ?: mutableMapOf()
            currentWayPoints[runSessionId] = runSessionWayPoints
            runSessionWayPointsSubject.onNext(currentWayPoints)
        }
    }

    /**
     * The three uploads run in parallel, and an empty list skips its upload by producing an empty
     * string. Any upload or save failure fails the whole Single before local state changes. After
     * a successful save, the scheme streams reload, the run joins the added list, and the user is
     * refreshed. The end-run chat is optional. Failures of the refresh and the chat are ignored.
     */
    fun saveRunSession(
        unsavedRunSession: UnsavedRunSession,
        requestChatMessage: Boolean = false
    ): Single<RunSession> {
        val traceSingle =
            if (unsavedRunSession.wayPoints.isNotEmpty()) ApiManager.saveRunSessionTrace(
                unsavedRunSession.wayPoints
            )
            else Single.just("")

        val rawTraceSingle =
            if (unsavedRunSession.rawWayPoints.isNotEmpty()) ApiManager.saveRunSessionRawTrace(
                unsavedRunSession.rawWayPoints
            )
            else Single.just("")

        val heartRateTraceSingle =
            if (unsavedRunSession.heartRateData.isNotEmpty()) ApiManager.saveRunSessionHeartRateTrace(
                unsavedRunSession
            )
            else Single.just("")

        return Single.zip(traceSingle, rawTraceSingle, heartRateTraceSingle)
        { traceUrl, rawTraceUrl, heartRateUrl ->
            unsavedRunSession.apply {
                this.traceUrl = traceUrl.ifEmpty { null }
                this.rawTraceUrl = rawTraceUrl.ifEmpty { null }
                this.heartRateUrl = heartRateUrl.ifEmpty { null }
            }
        }
            .flatMap { ApiManager.saveRunSession(it) }
            .doOnSuccess {
                // A saved run can change the scheme progress.
                schemeInvalidator.onNext(true)
                // The same list instance is mutated and emitted again, which makes getProfileData
                // combine once more with the new run at the front.
                addedRunSessionsSubject.onNext(
                    (addedRunSessionsSubject.value ?: mutableListOf()).apply {
                        add(it)
                    }
                )
            }
            .flatMap { runSession ->
                // Reload the user, its selected training may have changed.
                ApiManager.getUser().doOnSuccess { saveUserInCache(it) }
                    .map { runSession }
                    .onErrorReturn { runSession }
            }
            .flatMap { runSession ->
                (if (requestChatMessage) {
                    sendEndRunChat()
                        .onErrorComplete()
                } else {
                    Completable.complete()
                }).andThen(Single.just(runSession))
            }
    }

    /**
     * Local cleanup runs only after the server confirms the delete. The cached trace file is
     * removed only when a storage URL is given. The id is added to the removed list in every case,
     * so the profile list hides the run.
     */
    fun deleteRunSession(runSessionId: Int, storageUrl: String?): Completable {
        return ApiManager.deleteRunSession(runSessionId)
            .doOnComplete {
                storageUrl?.let {
                    fileHelper.deleteRunSessionWayPoints(it)
                }
                removedRunSessionsSubject.onNext(
                    (removedRunSessionsSubject.value ?: mutableListOf()).apply {
                        add(runSessionId)
                    }
                )
            }
    }

    /**
     * The unsaved session is keyed by its start time, and each andThen step runs only after the
     * previous one completes. Heart rate zones are optional. A failure stops the chain, and
     * inserts that already ran are left in place.
     */
    fun insertRunSessionInCache(trainingSession: TrainingSession): Completable {
        return DatabaseManager.getInstance().insertRunSession(trainingSession)
            .andThen(
                DatabaseManager.getInstance()
                    .insertRunSessionMeta(trainingSession.startTime, trainingSession.meta)
            )
            .andThen(
                trainingSession.getHeartRateZones()?.let {
                    DatabaseManager.getInstance()
                        .insertRunSessionHeartRateZones(
                            trainingSession.startTime,
                            it)
                }
                    ?: Completable.complete()
            )
            .andThen(
                DatabaseManager.getInstance()
                    .insertRunSessionSegments(
                        trainingSession.startTime,
                        trainingSession.getRunSessionSegments()
                    )
            )
    }

    /**
     * Updates only the session row and its meta. Segments change through
     * updateRunSessionSegmentInCache.
     */
    fun updateRunSessionInCache(trainingSession: TrainingSession): Completable {
        return DatabaseManager.getInstance().updateRunSession(trainingSession)
            .andThen(
                DatabaseManager.getInstance()
                    .updateRunSessionMeta(trainingSession.startTime, trainingSession.meta)
            )
    }

    /**
     * The start time is the key that identifies an unsaved run session in every cache method here.
     */
    fun deleteRunSessionFromCache(runSessionStartedAt: Long): Completable =
        DatabaseManager.getInstance().deleteRunSession(runSessionStartedAt)

    fun deleteRunSessionsFromCache(): Completable =
        DatabaseManager.getInstance().deleteRunSessions()

    fun insertRunSessionWayPointInCache(
        runSessionStartedAt: Long,
        wayPoint: WayPoint
    ): Completable =
        DatabaseManager.getInstance().insertWayPoint(runSessionStartedAt, wayPoint)

    /**
     * Wraps each stored session, together with its way points, in an UnsavedRunSession.
     * getProfileData reads this stream only to check whether the list is non-empty.
     */
    fun getRunSessionsFromCache(): Flowable<List<UnsavedRunSession>> =
        DatabaseManager.getInstance().getRunSessions()
            .map { runSessionsWithWayPoints ->
                runSessionsWithWayPoints.map { UnsavedRunSession(it) }
            }

    fun insertRawWayPointInCache(runSessionStartedAt: Long, rawWayPoint: RawWayPoint): Completable =
        DatabaseManager.getInstance()
            .insertRawWayPoint(runSessionStartedAt, rawWayPoint)

    fun insertRunSessionActiveTime(
        runSessionStartedAt: Long,
        startTime: Long,
        endTime: Long,
    ): Completable =
        DatabaseManager.getInstance()
            .insertRunSessionActiveTime(runSessionStartedAt, startTime, endTime)

    fun insertRunSessionHeartRate(
        runSessionStartedAt: Long,
        heartRate: Int,
        distance: Double,
        time: Long,
    ): Completable =
        DatabaseManager.getInstance()
            .insertRunSessionHeartRate(runSessionStartedAt, heartRate, distance, time)

    fun updateRunSessionSegmentInCache(
        runSessionStartedAt: Long,
        runSessionSegment: RunSessionSegment,
    ): Completable =
        DatabaseManager.getInstance()
            .updateRunSessionSegment(runSessionStartedAt, runSessionSegment)

    /**
     * Keeps only the entries whose isRelevant check passes. An empty result is returned as an
     * empty list, not as an error.
     */
    fun getAppUpdateInfo(): Single<List<AppUpdateInfo>> =
        ApiManager.getAppUpdateInfo().map { appUpdateInfoResponse ->
            appUpdateInfoResponse.filter { appUpdateInfo -> appUpdateInfo.isRelevant() }
        }

    /**
     * Each call starts a fresh local message list. Loading states are dropped, and each loaded
     * page is scanned for the latest coach message. The local list is placed before the API
     * messages, and distinctBy keeps the first occurrence. Example: local [9] and API [9, 8] give
     * [9, 8], with the local copy of 9 kept.
     */
    fun getChatMessages(): Flowable<List<ChatMessage>> {
        newChatMessagesSubject = BehaviorSubject.createDefault(mutableListOf())

        val apiMessagesFlowable = chatMessagesPagedResultsLoaderUseCase
            .getPagedResults { page -> ApiManager.getChatMessages(page) }
            .toFlowable(BackpressureStrategy.LATEST).filter { !it.loading }.map { it.data }
            .doOnNext { onReceivedNewChatMessages(it) }
        val newMessagesFlowable = newChatMessagesSubject.toFlowable(BackpressureStrategy.LATEST)

        return Flowable.combineLatest<List<ChatMessage>, List<ChatMessage>, List<ChatMessage>>(apiMessagesFlowable, newMessagesFlowable)
        { apiMessages, newMessages -> newMessages + apiMessages }
            .map { totalMessages -> totalMessages.distinctBy { it.id } }
    }

    fun chatMessagesLoadNextPage() {
        chatMessagesPagedResultsLoaderUseCase.loadNextPage()
    }

    fun isChatMessagesEndReached(): Boolean {
        return chatMessagesPagedResultsLoaderUseCase.endReached
    }

    /**
     * Inserts the returned batch at index 0 as a block. Example: local [m1] and response [m3, m2]
     * give [m3, m2, m1], so the server's order within the batch is kept.
     */
    fun sendChatMessage(optionId: Int): Completable {
        return ApiManager.sendChatMessage(optionId)
            .doOnSuccess { chatMessages ->
                newChatMessagesSubject.onNext(
                    (newChatMessagesSubject.value ?: mutableListOf()).apply {
                        addAll(0, chatMessages)
                    }
                )
                onReceivedNewChatMessages(chatMessages)
            }
            .ignoreElement()
    }

    /**
     * Uses the same prepend-and-notify handling as sendChatMessage, with the messages returned by
     * startChat.
     */
    fun startChat(): Completable {
        return ApiManager.startChat().doOnSuccess { chatMessages ->
            newChatMessagesSubject.onNext((newChatMessagesSubject.value ?: mutableListOf()).apply {
                addAll(0, chatMessages)
            })
            onReceivedNewChatMessages(chatMessages)
        }.ignoreElement()
    }

    /**
     * Called by saveRunSession when a chat message is requested. Its failure is ignored there.
     */
    fun sendEndRunChat(): Completable {
        return ApiManager.sendEndRunChat().doOnSuccess { chatMessages ->
            newChatMessagesSubject.onNext((newChatMessagesSubject.value ?: mutableListOf()).apply {
                addAll(0, chatMessages)
            })
            onReceivedNewChatMessages(chatMessages)
        }.ignoreElement()
    }

    /**
     * The page reload happens only if the home chat request succeeds. It notifies
     * latestChatMessageSubject again with the coach message from page 0, but it does not touch the
     * local list.
     */
    fun sendHomeChat(): Completable {
        return ApiManager.sendHomeChat()
            .doOnSuccess { chatMessages ->
                newChatMessagesSubject.onNext((newChatMessagesSubject.value ?: mutableListOf()).apply {
                    addAll(0, chatMessages)
                })
                onReceivedNewChatMessages(chatMessages)
            }
            // The home chat may not return a new message, so reload the first chat page
            // to pick up the latest coach message.
            .flatMap { ApiManager.getChatMessages(0).map { it.data }.doOnSuccess { onReceivedNewChatMessages(it) } }
            .ignoreElement()
    }

    /**
     * Calls the same endpoint as sendHomeChat, but skips the page reload. updateCoach uses it
     * after a coach switch.
     */
    fun sendNewCoachChat(): Completable {
        return ApiManager.sendHomeChat().doOnSuccess { chatMessages ->
            newChatMessagesSubject.onNext((newChatMessagesSubject.value ?: mutableListOf()).apply {
                addAll(0, chatMessages)
            })
            onReceivedNewChatMessages(chatMessages)
        }.ignoreElement()
    }

    /**
     * Emits only messages chosen by onReceivedNewChatMessages, so it never emits non-coach
     * messages.
     */
    fun getLatestChatMessage(): Flowable<ChatMessage> {
        return latestChatMessageSubject.toFlowable(BackpressureStrategy.LATEST)
    }

    /**
     * Articles are fetched once, while promotions page through the shared loader. Each new page
     * re-emits with the same articles. The coach language is read from preferences on every
     * emission, so it reflects a coach change since the last page.
     */
    fun getMemberBenefitsData(): Flowable<MemberBenefitsData> {
        val articlesFlowable = ApiManager.getArticles().toFlowable()

        return Flowable.combineLatest(promotionsPagedResultsLoaderUseCase.getPagedResults { page ->
            ApiManager.getPromotions(page)
        }.toFlowable(BackpressureStrategy.LATEST), articlesFlowable) { promotions, articles ->
            MemberBenefitsData(
                promotions.data ?: emptyList(),
                promotions.loading,
                PreferencesHelper.getCoachLanguage(),
                articles.data
            )
        }
    }

    fun promotionsLoadNextPage() {
        promotionsPagedResultsLoaderUseCase.loadNextPage()
    }

    fun isPromotionsEndReached(): Boolean {
        return promotionsPagedResultsLoaderUseCase.endReached
    }

    /**
     * Fetches only page 1, outside the paging loader, so it does not affect promotionsLoadNextPage
     * or isPromotionsEndReached.
     */
    fun getPromotions(): Single<List<PromotionItem>> {
        return ApiManager.getPromotions(1).map { it.data }
    }

    fun getPromotion(promotionId: Int): Single<PromotionItemFull> {
        // Fills in the coach language from preferences, because the API response is not relied on
        // for it.
        return ApiManager.getPromotion(promotionId).map { it.copy(coachLanguage = PreferencesHelper.getCoachLanguage()) }
    }

    fun claimPromotion(promotionId: Int): Single<PromotionCode> {
        return ApiManager.claimPromotion(promotionId)
    }

    fun getCoaches(): Single<List<Coach>> {
        return ApiManager.getCoaches()
    }

    /**
     * Caches the first coach of the relevance-sorted list. An empty list makes first() throw
     * inside doOnSuccess, which fails the Completable.
     */
    fun getDefaultCoach(): Completable {
        return ApiManager.getCoaches(sortByRelevance = true).doOnSuccess { saveCoachInCache(it.first()) }.ignoreElement()
    }

    fun addStravaIntegration(authCode: String): Single<Integration> {
        return ApiManager.addStravaIntegration(authCode)
    }

    fun removeIntegration(integration: Integration): Completable {
        return ApiManager.removeIntegration(integration)
    }

    fun getBundles(): Single<List<Bundle>> {
        return ApiManager.getBundles()
    }

    fun getTreadmillHistory(): Flowable<List<TreadmillHistoryEntity>> {
        return DatabaseManager.getInstance().getTreadmillHistory()
    }

    /**
     * Records the device with the current time, so the history can show when it was last used.
     */
    fun saveTreadmillHistory(deviceAddress: String): Completable {
        return DatabaseManager.getInstance()
            .insertOrUpdateTreadmillHistory(deviceAddress, System.currentTimeMillis())
    }

    /**
     * The default list is returned only while the database is empty and no fetch has been
     * recorded. Example: before the first save, [] becomes the default list. After
     * saveSupportedBluetoothDevicesInCache has run, an empty list is returned as it is.
     */
    fun getSupportedBluetoothDevicesFromCache(): Flowable<List<Long>> {
        return DatabaseManager.getInstance().getSupportedBluetoothDevices()
            .map { supportedBluetoothDevices -> supportedBluetoothDevices.map { it.deviceId } }
            .map { deviceIds ->
                if (deviceIds.isEmpty() && !PreferencesHelper.getHasFetchedSupportedBluetoothDevices()) {
                    DEFAULT_SUPPORTED_BLUETOOTH_DEVICES
                } else {
                    deviceIds
                }
            }
    }

    /**
     * The fetched flag is set only after the insert completes, so a failed insert keeps the
     * default fallback active.
     */
    fun saveSupportedBluetoothDevicesInCache(ids: List<Long>): Completable {
        return DatabaseManager.getInstance().insertSupportedBluetoothDevices(ids)
            .doOnComplete { PreferencesHelper.saveHasFetchedSupportedBluetoothDevices(true) }
    }

    fun getSupportedBluetoothDevices(): Single<List<Long>> {
        return ApiManager.getSupportedBluetoothDevices()
    }

    /**
     * Picks the first message of type "coach" in the given order. When the list is null or has no
     * coach message, it returns early and the last emitted message stays current.
     */
    private fun onReceivedNewChatMessages(messages: List<ChatMessage>?) {
        latestChatMessageSubject.onNext(messages?.firstOrNull { it.type == "coach" } ?: return)
    }

    /**
     * Pushes the user into userSubject first, so getUser subscribers update before the other side
     * effects run. Missing values fall back to 0, an empty string or false. Each heart rate zone
     * list is read as [min, max]. Example: recovery [100, 120] stores a minimum of 100 and a
     * maximum of 120. Recovery [100] stores a maximum of 0.
     */
    private fun saveUserInCache(user: User) {
        userSubject.onNext(user)

        Bugsnag.setUserId(user.id.toString())
        Apptentive.addCustomPersonData(
            "Customer ID",
            user.id
        )
        Apptentive.addCustomPersonData(
            "Subscriber",
            user.subscriptions.isNotEmpty()
        )
        Apptentive.addCustomPersonData(
            "App updates, news & promotions",
            user.receiveNewsletter
        )
        Apptentive.addCustomPersonData(
            "Strava integration",
            user.integrations?.any { it.type == "strava" } ?: false
        )
        Apptentive.addCustomPersonData(
            "Calculate heart rate zones",
            !HeartZonesUtil.hasUserSetManualHeartRate()
        )

        // Keeps the selected training in the database, so getCachedTraining can return it later.
        user.selectedTraining?.let {
            DataManager.cacheTraining(it)
        }

        PreferencesHelper.saveUserFirstName(user.firstName ?: "")
        PreferencesHelper.saveUserWeight(user.bodyWeight)
        PreferencesHelper.saveUserHeartRateMax(user.heartRateMax ?: 0)
        PreferencesHelper.saveUserHeartRateMin(user.heartRateMin ?: 0)
        PreferencesHelper.saveUserHeartRateMaxForIntensityLevel(
            IntensityLevel.RECOVERY,
            user.heartbeatZones?.recovery?.getOrNull(1) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMinForIntensityLevel(
            IntensityLevel.RECOVERY,
            user.heartbeatZones?.recovery?.getOrNull(0) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMaxForIntensityLevel(
            IntensityLevel.ENDURANCE,
            user.heartbeatZones?.extensive?.getOrNull(1) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMinForIntensityLevel(
            IntensityLevel.ENDURANCE,
            user.heartbeatZones?.extensive?.getOrNull(0) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMaxForIntensityLevel(
            IntensityLevel.INTENSIVE,
            user.heartbeatZones?.intensive?.getOrNull(1) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMinForIntensityLevel(
            IntensityLevel.INTENSIVE,
            user.heartbeatZones?.intensive?.getOrNull(0) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMaxForIntensityLevel(
            IntensityLevel.INTERVAL,
            user.heartbeatZones?.interval?.getOrNull(1) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMinForIntensityLevel(
            IntensityLevel.INTERVAL,
            user.heartbeatZones?.interval?.getOrNull(0) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMaxForIntensityLevel(
            IntensityLevel.RESISTANCE,
            user.heartbeatZones?.resistance?.getOrNull(1) ?: 0
        )
        PreferencesHelper.saveUserHeartRateMinForIntensityLevel(
            IntensityLevel.RESISTANCE,
            user.heartbeatZones?.resistance?.getOrNull(0) ?: 0
        )
        // Stores 0 when there is no selected training or no scheme for it.
        PreferencesHelper.saveSelectedTraining(user.selectedTraining?.id ?: 0)
        PreferencesHelper.saveSelectedScheme(user.selectedTraining?.scheme?.id ?: 0)
        // Falls back to true when the user has no migration status.
        PreferencesHelper.saveUserProfileMigrated(user.migrationStatus?.profileMigrated ?: true)
        PreferencesHelper.saveUserHasSubscription(user.subscriptions.isNotEmpty())
        // Collects the coach ids of every subscribed bundle. Duplicates are not removed here.
        PreferencesHelper.saveUserUnlockedCoachIds(user.subscriptions.flatMap { it.bundle.coaches })
        // Feature flags are plain string lookups, and each flag defaults to false when the list is
        // null.
        PreferencesHelper.saveUserSaveRawTrace(
            user.featureFlags?.contains("upload_raw_trace") ?: false
        )
        PreferencesHelper.saveUserUsePredictedLocations(
            user.featureFlags?.contains(
                "use_corrected_kalman_coordinates"
            ) ?: false
        )
        PreferencesHelper.saveUserCanUseAllBluetoothDevices(
            user.featureFlags?.contains(
                "view_all_treadmills"
            ) ?: false
        )

        // The coach is saved last, after all user fields. getDefaultCoach reaches the same
        // preferences through saveCoachInCache.
        saveCoachInCache(user.coach)
    }

    /**
     * The full name is built as first name, a space, then last name.
     */
    private fun saveCoachInCache(coach: Coach) {
        PreferencesHelper.saveCoachId(coach.id)
        PreferencesHelper.saveCoachName(coach.firstName)
        PreferencesHelper.saveCoachFullName("${coach.firstName} ${coach.lastName}")
        PreferencesHelper.saveCoachAudioPackageBaseUrl(coach.audioPackageBaseUrl)
        PreferencesHelper.saveCoachAudioPackageMinVersion(coach.audioPackageMinVersion)
        PreferencesHelper.saveCoachAssets(coach.theme.assets)
        PreferencesHelper.saveCoachLanguage(coach.language)
    }

    /**
     * The fallback device list returned by getSupportedBluetoothDevicesFromCache until a fetched
     * list has been saved.
     */
    private val DEFAULT_SUPPORTED_BLUETOOTH_DEVICES = listOf(
        1245329L
    )
}
