/*
 * Wraps the app's remote services behind one singleton that returns RxJava streams. `init` builds
 * four Retrofit proxies from one shared OkHttp/Gson recipe, and every other method goes through
 * one of them: the auth proxy for login, the cached main proxy for user, scheme, session and chat
 * calls, the files proxy for storage uploads and downloads, and the audio proxy for sound files.
 * Most main-API calls unwrap the `data` field of the response envelope. Trace uploads chain two
 * steps: ask the main API for a storage URL, then gzip JSON into a temp file and upload it there.
 * The resulting URL is emitted so it can later be stored on a run session.
 */
package be.meltemex.start2run.api

import android.content.Context
import android.util.Base64
import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.api.interceptors.ErrorInterceptor
import be.meltemex.start2run.api.interceptors.HeadersInterceptor
import be.meltemex.start2run.api.interceptors.NetworkConnectionInterceptor
import be.meltemex.start2run.api.model.AccessToken
import be.meltemex.start2run.api.model.ApiResponse
import be.meltemex.start2run.api.model.AudioPackageResponse
import be.meltemex.start2run.api.model.CompleteProfileRequest
import be.meltemex.start2run.api.model.ForgotPasswordRequest
import be.meltemex.start2run.api.model.IntegrationRequest
import be.meltemex.start2run.api.model.LoginAppleAccessToken
import be.meltemex.start2run.api.model.LoginAppleRequest
import be.meltemex.start2run.api.model.LoginEmailRequest
import be.meltemex.start2run.api.model.LoginFacebookRequest
import be.meltemex.start2run.api.model.LoginParseRequest
import be.meltemex.start2run.api.model.PromotionCode
import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.api.model.PromotionItemFull
import be.meltemex.start2run.api.model.RefreshTokenRequest
import be.meltemex.start2run.api.model.RegisterRequest
import be.meltemex.start2run.api.model.RunSessionRequest
import be.meltemex.start2run.api.model.SaveSelectedTrainingRequest
import be.meltemex.start2run.api.model.SendChatMessageRequest
import be.meltemex.start2run.api.model.SubscriptionRequest
import be.meltemex.start2run.api.model.TrainingIntroResponse
import be.meltemex.start2run.api.model.UpdateHeartRateBpmRequest
import be.meltemex.start2run.api.model.UpdateUserRequest
import be.meltemex.start2run.api.model.UpdateUserSettingsRequest
import be.meltemex.start2run.api.services.AudioFilesApi
import be.meltemex.start2run.api.services.AuthApi
import be.meltemex.start2run.api.services.FilesApi
import be.meltemex.start2run.api.services.Start2RunApi
import be.meltemex.start2run.exceptions.FailedLoginException
import be.meltemex.start2run.model.ActiveTime
import be.meltemex.start2run.model.ApiWayPointDate
import be.meltemex.start2run.model.AppUpdateInfo
import be.meltemex.start2run.model.AppsFlyerData
import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.Bundle
import be.meltemex.start2run.model.ChatMessage
import be.meltemex.start2run.model.Coach
import be.meltemex.start2run.model.GeoLocation
import be.meltemex.start2run.model.HeartBeatData
import be.meltemex.start2run.model.HeartBeatDataSegment
import be.meltemex.start2run.model.HeartBeatZone
import be.meltemex.start2run.model.HeartRateTraceData
import be.meltemex.start2run.model.HeartbeatZones
import be.meltemex.start2run.model.Integration
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.RawWayPoint
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.model.RunSessionHeartBeatZones
import be.meltemex.start2run.model.RunSessionWayPoint
import be.meltemex.start2run.model.RunSessionWayPointStats
import be.meltemex.start2run.model.Scheme
import be.meltemex.start2run.model.SchemeCategory
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.UnsavedRunSession
import be.meltemex.start2run.model.UnsavedRunSessionWayPoint
import be.meltemex.start2run.model.User
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SerializationHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.readText
import kotlin.math.roundToInt

/**
 * Holds the proxies in `lateinit` properties, so `init` must run before any other method; touching
 * a proxy earlier throws `UninitializedPropertyAccessException`.
 */
object ApiManager {
    /**
     * Main API proxy; the only one built with an HTTP response cache.
     */
    private lateinit var start2RunApi: Start2RunApi
    private lateinit var authApi: AuthApi
    /**
     * Used for raw uploads and downloads against storage URLs and for app update info; it has its
     * own base URL.
     */
    private lateinit var filesApi: FilesApi
    private lateinit var audioFilesApi: AudioFilesApi

    /**
     * Each call replaces all four proxies with new clients, so a later call does not reuse the
     * earlier caches or connection pools.
     */
    fun init(context: Context) {
        start2RunApi =
                createService(context, serviceClass = Start2RunApi::class.java, useCache = true, applyInterceptors = { })
        authApi = createService(
            context,
                serviceClass = AuthApi::class.java,
                applyInterceptors = { }
        )
        // The base URL comes from the `start2run.filesBaseUrl` system property, falling back to
        // the literal default when the property is unset.
        filesApi = createService(
            context,
                serviceClass = FilesApi::class.java,
                baseUrl = System.getProperty("start2run.filesBaseUrl", "https://files.example/"),
                applyInterceptors = { }
        )
        // Uses the default API base URL; the audio download methods below pass their own full
        // paths.
        audioFilesApi = createService(
            context,
                serviceClass = AudioFilesApi::class.java,
                isStreamingApi = true,
                applyInterceptors = { }
        )
    }

    /**
     * Builds a fresh `OkHttpClient` per service, so clients share no connection pool or cache.
     * Defaults: the base URL comes from the `start2run.apiBaseUrl` system property, with no cache.
     * `isStreamingApi` is accepted but not read in this body.
     */
    private fun <T> createService(
            context: Context,
            serviceClass: Class<T>,
            baseUrl: String = System.getProperty("start2run.apiBaseUrl", "https://api.example/"),
            isStreamingApi: Boolean = false,
            useCache: Boolean = false,
            applyInterceptors: OkHttpClient.Builder.() -> Unit
    ): T {
        val clientBuilder = OkHttpClient.Builder()

        // The cache lives in the app cache directory, so the system may clear it at any time.
        if (useCache) {
            // 5 MB response cache
            clientBuilder.cache(
                Cache(
                    context.cacheDir,
                    5242880L
                )
            )
        }

        // OkHttp runs application interceptors in the order they are added: connection check
        // first, then headers, then error handling. `useCache` is also passed to the connection
        // interceptor.
        clientBuilder.addInterceptor(NetworkConnectionInterceptor(context, useCache))
            .addInterceptor(HeadersInterceptor())
            .addInterceptor(ErrorInterceptor())

        // The caller's block runs after the defaults, so anything it adds sits after
        // `ErrorInterceptor` in the chain; every call in `init` passes an empty block.
        clientBuilder.applyInterceptors()

        // The RxJava2 adapter lets service interfaces return `Single`/`Completable`/`Maybe`. The
        // shared serializer keeps JSON handling consistent across all four services.
        return Retrofit.Builder()
            .client(clientBuilder.build())
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(SerializationHelper.provideSerializer()))
            .build()
            .create(serviceClass)
    }

    /**
     * The stored refresh token is read when this method is called, not when the `Single` is
     * subscribed. A missing token is sent as an empty string.
     */
    fun refreshToken(): Single<AccessToken> {
        val refreshTokenRequest = RefreshTokenRequest(PreferencesHelper.getRefreshToken() ?: "")
        return authApi.refreshToken(refreshTokenRequest)
    }

    /**
     * Returns the auth service's `Single` unchanged; errors reach the subscriber as thrown by the
     * interceptors or Retrofit.
     */
    fun logIn(username: String, password: String): Single<AccessToken> {
        val loginRequest = LoginEmailRequest(username = username, password = password)
        return authApi.logInEmail(loginRequest)
    }

    fun logInWithFacebookToken(token: String): Single<AccessToken> {
        val loginRequest = LoginFacebookRequest(token)
        return authApi.logInFacebook(loginRequest)
    }

    /**
     * Only an HTTP 400 is turned into `FailedLoginException`; network errors and other status
     * codes pass through untouched.
     */
    fun logInWithParseToken(token: String): Single<AccessToken> {
        val loginRequest = LoginParseRequest(token)
        return authApi.logInParseToken(loginRequest)
                .onErrorResumeNext { error ->
                    if ((error as? HttpException)?.code() == 400) {
                        Single.error(FailedLoginException("The provided token doesn't match with an existing user."))
                    } else {
                        Single.error(error)
                    }
                }
    }

    /**
     * Decodes the Base64 payload, parses its JSON, replaces `clientId` and re-encodes it.
     * Malformed Base64 or JSON throws synchronously here, before any `Single` exists.
     * `Base64.DEFAULT` inserts line breaks into the re-encoded string.
     */
    fun logInWithAppleToken(loginData: String): Single<AccessToken> {
        val loginAppleAccessToken = Gson().fromJson(String(Base64.decode(loginData, Base64.DEFAULT)), LoginAppleAccessToken::class.java).copy(clientId = "YOUR_APPLE_CLIENT_ID")
        val loginDataUpdated = Base64.encodeToString(Gson().toJson(loginAppleAccessToken).toByteArray(), Base64.DEFAULT)
        val loginRequest = LoginAppleRequest(loginDataUpdated)
        return authApi.logInApple(loginRequest)
    }

    /**
     * Registration is a `Completable`; `andThen` subscribes to the login only after it completes.
     * A registration failure surfaces as is. Any login failure, whatever its cause, becomes
     * `FailedLoginException`, so callers can tell that the account exists.
     */
    fun register(firstName: String, lastName: String, email: String, password: String): Single<AccessToken> {
        val registerRequest = RegisterRequest(firstName, lastName, email, password)
        return authApi.register(registerRequest)
                .andThen(
                        logIn(email, password).onErrorResumeNext { error ->
                            Single.error<AccessToken>(
                                    FailedLoginException("Registering the user succeeded, but an additional login is required.")
                            )
                        }
                )
    }

    fun sendForgotPasswordLink(email: String): Completable {
        val forgotPasswordRequest = ForgotPasswordRequest(email)
        return authApi.forgotPassword(forgotPasswordRequest)
    }

    /**
     * Goes through the cached main client rather than the auth client.
     */
    fun logout(): Completable = start2RunApi.logout()

    /**
     * Nests the purchase fields inside `SubscriptionData` before wrapping them in the request.
     */
    fun subscribe(
            packageName: String,
            productId: String,
            purchaseToken: String,
            appsFlyerData: AppsFlyerData
    ): Completable {
        val subscriptionData = SubscriptionRequest.SubscriptionData(
                packageName = packageName,
                productId = productId,
            purchaseToken = purchaseToken,
            appsFlyerData = appsFlyerData
        )
        val subscriptionRequest = SubscriptionRequest(subscriptionData)
        return start2RunApi.subscribe(subscriptionRequest)
    }

    /**
     * Like most getters below, maps the response envelope to its `data` field, dropping any other
     * envelope content.
     */
    fun getSchemeCategories(): Single<List<SchemeCategory>> =
            start2RunApi.getSchemeCategories().map { it.data }

    fun getScheme(schemeId: Int): Single<Scheme> =
            start2RunApi.getScheme(schemeId).map { it.data }

    /**
     * Clears progress for one scheme; `clearSchemesProgress` below takes no id.
     */
    fun clearSchemeProgress(schemeId: Int): Completable =
            start2RunApi.clearSchemeProgress(schemeId)

    fun clearSchemesProgress(): Completable =
            start2RunApi.clearSchemesProgress()

    fun getTrainings(schemeId: Int): Single<List<Training>> =
            start2RunApi.getTrainings(schemeId).map { it.data }

    fun getTraining(trainingId: Int): Single<Training> =
            start2RunApi.getTraining(trainingId).map { it.data }

    fun getUser(): Single<User> =
            start2RunApi.getUser().map { it.data }

    /**
     * Two requests in sequence. The first asks the main API for a storage URL; the second uploads
     * the file there through `filesApi`. It emits that URL only after the upload completes. The
     * MIME type is always `image/jpeg`, whatever the file holds.
     */
    fun uploadAvatar(avatar: File): Single<String> {
        return start2RunApi.createStorageUrl()
            .map { it.data.url }
            .flatMap { uploadUrl ->
                val requestFile = RequestBody.create(MediaType.parse("image/jpeg"), avatar)

                filesApi
                    .uploadFile(uploadUrl, requestFile)
                    .andThen(Single.just(uploadUrl))
            }
    }

    /**
     * `birthdate` is formatted by `DateTimeUtil.formatApiWithoutTime`; null stays null and is
     * passed as such in the request.
     */
    fun updateUser(
        avatarUrl: String?,
        firstName: String,
        lastName: String,
        gender: User.Gender?,
        birthdate: Long?,
        bodyWeight: Float
    ): Single<User> = start2RunApi
            .updateUser(
            UpdateUserRequest(
                avatarUrl = avatarUrl,
                firstName = firstName,
                lastName = lastName,
                gender = gender,
                birthdate = birthdate?.let { DateTimeUtil.formatApiWithoutTime(it) },
                bodyWeight = bodyWeight
            )
            )
        .map { it.data }

    /**
     * Same date handling as `updateUser`; this overload sends gender, birthdate and newsletter
     * choice.
     */
    fun completeProfile(
        birthdate: Long?,
        gender: User.Gender?,
        receiveNewsLetter: Boolean
    ): Single<User> = start2RunApi
            .completeProfile(
            CompleteProfileRequest(
                gender = gender,
                birthdate = birthdate?.let { DateTimeUtil.formatApiWithoutTime(it) },
                receiveNewsLetter = receiveNewsLetter
            )
            )
        .map { it.data }

    /**
     * Overload that calls the service's no-argument `completeProfile`.
     */
    fun completeProfile(): Single<User> =
            start2RunApi
                    .completeProfile()
                    .map { it.data }

    /**
     * All three values may be null and are passed into the request as given.
     */
    fun updateHeartRateBpm(
            minBpm: Int?,
            maxBpm: Int?,
            heartbeatZones: HeartbeatZones?
    ): Single<User> =
            start2RunApi
                    .updateHeartRateBpm(
                            UpdateHeartRateBpmRequest(
                                    minBpm = minBpm,
                                    maxBpm = maxBpm,
                                    zones = heartbeatZones
                            )
                    )
                    .map { it.data }

    /**
     * Both arguments default to null, so a caller can change only one setting. The coach is
     * reduced to its `id`.
     */
    fun updateUserSettings(receiveNewsLetter: Boolean? = null, coach: Coach? = null): Single<User> =
            start2RunApi.updateUserSettings(UpdateUserSettingsRequest(receiveNewsletter = receiveNewsLetter, coach = coach?.id)).map { it.data }

    fun saveSelectedTraining(trainingId: Int): Single<User> =
            start2RunApi
                    .saveSelectedTraining(SaveSelectedTrainingRequest(trainingId))
                    .map { it.data }

    /**
     * The URL is plain concatenation with no separator. For example, base `.../audio/` with
     * version `12` gives `.../audio/12.zip`, so the base must end with a slash. A missing
     * `Last-Modified` header becomes an empty string.
     */
    fun downloadAudioPackage(version: String, audioPackageBaseUrl: String): Single<AudioPackageResponse> {
        return audioFilesApi.downloadAudioPackage("$audioPackageBaseUrl$version.zip").flatMap { response ->
            if (response.isSuccessful) {
                response.body()?.let { responseBody ->
                    Single.just(
                            AudioPackageResponse(
                                    responseBody = responseBody,
                                    lastModifiedValue = response.headers()["Last-Modified"] ?: ""
                            )
                    )
                } ?: Single.error(IOException("The response body of the audio package is null."))
            } else {
                // Any non-2xx response is surfaced as `HttpException`, so callers can read the
                // status code.
                Single.error(HttpException(response))
            }
        }
    }

    fun downloadAudioName(name: String, audioPackageBaseUrl: String): Single<ResponseBody> {
        // Example: name `anna` with base `.../audio/` requests `.../audio/names/anna.m4a`.
        return audioFilesApi.downloadAudioName("${audioPackageBaseUrl}names/$name.m4a").flatMap { response ->
            if (response.isSuccessful) {
                Single.just(response.body())
            } else {
                Single.error(HttpException(response))
            }
        }
    }

    /**
     * Fetches the training first. A null or empty `audioIntro` completes the `Maybe` empty without
     * any download; otherwise `audioIntro` is used as the download path.
     */
    fun downloadAudioIntro(trainingId: Int): Maybe<TrainingIntroResponse> =
            getTraining(trainingId)
                    .flatMapMaybe { training ->
                        if (training.audioIntro.isNullOrEmpty()) {
                            Maybe.empty()
                        } else {
                            audioFilesApi
                                    .downloadAudioIntro(training.audioIntro)
                                    .flatMap { response ->
                                        if (response.isSuccessful) {
                                            Single.just(response.body()?.let { audioData ->
                                                TrainingIntroResponse(training.audioIntro, audioData)
                                            })
                                        } else {
                                            Single.error(HttpException(response))
                                        }
                                    }
                                    .toMaybe()
                        }
                    }

    /**
     * Returns the whole envelope rather than only `data`, unlike the single-item getters.
     */
    fun getRunSessions(page: Int): Single<ApiResponse<List<RunSession>>> =
        start2RunApi.getRunSessions(page)

    fun getRunSession(runSessionId: Int): Single<RunSession> =
            start2RunApi.getRunSession(runSessionId).map { it.data }

    /**
     * Pipeline: get a storage URL, map the waypoints to API models, serialize to JSON, gzip into a
     * temp file, upload it, then emit the storage URL. `fromCallable` defers the mapping until
     * subscription, so it runs on the subscriber's scheduler.
     */
    fun saveRunSessionTrace(wayPoints: List<UnsavedRunSessionWayPoint>): Single<String> =
            start2RunApi.createStorageUrl()
                .map { it.data.url }
                .flatMap { uploadUrl ->
                    Single.fromCallable {
                        wayPoints.map {
                            RunSessionWayPoint(
                                latitude = it.latitude,
                                longitude = it.longitude,
                                altitude = it.altitude,
                                time = DateTimeUtil.formatApiWayPointDate(it.time),
                                paused = if (it.paused) true else null,
                                stats = RunSessionWayPointStats(
                                        speed = it.speed,
                                        heartRate = it.heartRate
                                )
                            )
                        }
                    }
                    .map { apiWayPoints ->
                        Gson().toJson(apiWayPoints)
                    }
                    .map { json ->
                        File.createTempFile("trace", ".json.gz").also { file ->
                            GZIPOutputStream(file.outputStream()).use {
                                it.write(json.toByteArray())
                            }
                        }
                    }
                    .flatMapCompletable { traceFile ->
                        val requestFile = RequestBody.create(MediaType.parse("application/json"), traceFile)

                        filesApi.uploadFile(uploadUrl, requestFile)
                            .doFinally { traceFile.delete() }
                    }
                    .andThen(Single.just(uploadUrl))
                }

    /**
     * Same pipeline as `saveRunSessionTrace`, but with every raw location field. `locationStatus`
     * is reduced to its `apiValue`; null stays null.
     */
    fun saveRunSessionRawTrace(rawWayPoints: List<RawWayPoint>): Single<String> =
            start2RunApi.createStorageUrl()
                .map { it.data.url }
                .flatMap { uploadUrl ->
                    Single.fromCallable {
                        rawWayPoints.map {
                            // Fully qualified because the imported `RawWayPoint` is the app model,
                            // while this one is the API model with the same simple name.
                            be.meltemex.start2run.api.model.RawWayPoint(
                                    time = DateTimeUtil.formatApiWayPointDate(it.time),
                                    latitude = it.latitude,
                                    longitude = it.longitude,
                                    altitude = it.altitude,
                                    speed = it.speed,
                                    horizontalAccuracy = it.horizontalAccuracy,
                                    verticalAccuracy = it.verticalAccuracy,
                                    bearing = it.bearing,
                                    paused = if (it.paused) true else null,
                                    locationStatus = it.locationStatus?.apiValue,
                                    locationStatusInfo = it.locationStatusInfo,
                                    locationProvider = it.locationProvider,
                                    heartRate = it.heartRate
                            )
                        }
                    }
                    .map { apiWayPoints ->
                        Gson().toJson(apiWayPoints)
                    }
                    .map { json ->
                        File.createTempFile("raw_trace", ".json.gz").also { file ->
                            GZIPOutputStream(file.outputStream()).use {
                                it.write(json.toByteArray())
                            }
                        }
                    }
                    .flatMapCompletable { traceFile ->
                        val requestFile = RequestBody.create(MediaType.parse("application/json"), traceFile)

                        filesApi.uploadFile(uploadUrl, requestFile)
                            .doFinally { traceFile.delete() }
                    }
                    .andThen(Single.just(uploadUrl))
                }

    /**
     * Same upload pipeline, but it builds one `HeartRateTraceData` object and serializes it with
     * the shared serializer instead of plain `Gson()`.
     */
    fun saveRunSessionHeartRateTrace(unsavedRunSession: UnsavedRunSession): Single<String> =
        start2RunApi.createStorageUrl()
            .map { it.data.url }
            .flatMap { uploadUrl ->
                Single.fromCallable {
                    HeartRateTraceData(
                        heartbeatZones = unsavedRunSession.heartRateZones?.let {
                            RunSessionHeartBeatZones(
                                recovery = it.find { it.first == IntensityLevel.RECOVERY }?.second ?: HeartBeatZone(0, 0),
                                extensive = it.find { it.first == IntensityLevel.ENDURANCE }?.second ?: HeartBeatZone(0, 0),
                                intensive = it.find { it.first == IntensityLevel.INTENSIVE }?.second ?: HeartBeatZone(0, 0),
                                interval = it.find { it.first == IntensityLevel.INTERVAL }?.second ?: HeartBeatZone(0, 0),
                                resistance = it.find { it.first == IntensityLevel.RESISTANCE }?.second ?: HeartBeatZone(0, 0))
                        },
                        segments = unsavedRunSession.segments?.map {
                            HeartBeatDataSegment(it.time.toDouble(), it.distance, it.intensityLevel.apiValue)
                        },
                        activeTimes = unsavedRunSession.activeTimes.map {
                            // Each active time is a start/end pair. A null end is formatted as
                            // time 0, and a null formatting result becomes an empty string.
                            ActiveTime(
                                DateTimeUtil.formatApiWayPointDate(it.first) ?: "",
                                DateTimeUtil.formatApiWayPointDate(it.second ?: 0) ?: "")
                        },
                        data = unsavedRunSession.heartRateData.map {
                            // Wraps the raw time in `ApiWayPointDate`; the shared serializer
                            // decides how it is written.
                            HeartBeatData(
                                heartRate = it.heartRate,
                                distance = it.distance,
                                apiTime = ApiWayPointDate(it.time))
                        }
                    )
                }
                .map { apiHeartBeatData ->
                    SerializationHelper.provideSerializer().toJson(apiHeartBeatData)
                }
                .map { json ->
                    File.createTempFile("heartbeat_trace", ".json.gz").also { file ->
                        GZIPOutputStream(file.outputStream()).use {
                            it.write(json.toByteArray())
                        }
                    }
                }
                .flatMapCompletable { traceFile ->
                    val requestFile = RequestBody.create(MediaType.parse("application/json"), traceFile)

                    filesApi.uploadFile(uploadUrl, requestFile)
                        .doFinally { traceFile.delete() }
                }
                .andThen(Single.just(uploadUrl))
            }

    /**
     * Reverse of the trace upload. The whole body is read into memory, gunzipped and parsed. The
     * anonymous `TypeToken` carries the generic `List` type that erasure would otherwise lose.
     */
    fun getRunSessionTrace(storageUrl: String): Single<List<RunSessionWayPoint>> =
            filesApi
                    .downloadFile(storageUrl)
                    .map { responseBody ->
                        val compressedJson = responseBody.bytes()
                        GZIPInputStream(compressedJson.inputStream())
                                .bufferedReader()
                                .use { it.readText() }
                    }
                    .map { json ->
                        Gson().fromJson<List<RunSessionWayPoint>>(json, object : TypeToken<List<RunSessionWayPoint>>() {}.type)
                    }

    /**
     * Parsed with the same shared serializer that `saveRunSessionHeartRateTrace` uses to write
     * this data.
     */
    fun getHeartbeatTrace(storageUrl: String): Single<HeartRateTraceData> =
        filesApi
            .downloadFile(storageUrl)
            .map { responseBody ->
                val compressedJson = responseBody.bytes()
                GZIPInputStream(compressedJson.inputStream())
                    .bufferedReader()
                    .use { it.readText() }
            }
            .map { json ->
                SerializationHelper.provideSerializer().fromJson<HeartRateTraceData>(json, object : TypeToken<HeartRateTraceData>() {}.type)
            }

    /**
     * Trace URLs are read from `runSession` as they are; the save trace methods above emit such
     * URLs. A null `traceUrl` is sent as an empty string, while the raw and heartbeat URLs may
     * stay null.
     */
    fun saveRunSession(runSession: UnsavedRunSession): Single<RunSession> =
            start2RunApi
                    .saveRunSession(
                            RunSessionRequest(
                                    distance = runSession.distance,
                                    time = runSession.effectiveTime,
                                    averageSpeed = runSession.averageSpeed,
                                    burntCalories = runSession.calories,
                                    completed = runSession.completed.let { if (it) 1 else 0 },
                                    startDate = DateTimeUtil.formatApiDate(runSession.startedAt),
                                    endDate = DateTimeUtil.formatApiDate(runSession.endedAt),
                                    traceUrl = runSession.traceUrl ?: "",
                                    rawTraceUrl = runSession.rawTraceUrl,
                                    heartbeatTraceUrl = runSession.heartRateUrl,
                                    trainingId = runSession.trainingId,
                                    meta = Gson().toJson(runSession.meta.toMutableMap().apply { put("app_name", "HME") }),
                                    type = runSession.type,
                                    coach = runSession.coachId,
                                    location = runSession.wayPoints.firstOrNull()?.let { GeoLocation(latitude = it.latitude, longitude = it.longitude) },
                                    averageHeartBeat = runSession.averageHeartBeat?.roundToInt(),
                                    maxHeartBeat = runSession.maxHeartBeat
                            )
                    )
                    .map { it.data }

    fun deleteRunSession(runSessionId: Int): Completable =
            start2RunApi.deleteRunSession(runSessionId)

    fun getMedals(page: Int): Single<ApiResponse<List<Award>>> =
            start2RunApi.getMedals(page)

    /**
     * The build flag picks the endpoint: production builds call `getAppUpdateInfo`, all others
     * call `getAppUpdateInfoStaging`.
     */
    fun getAppUpdateInfo(): Single<List<AppUpdateInfo>> =
            if (BuildConfig.IS_PRODUCTION_ENVIRONMENT) {
                filesApi.getAppUpdateInfo()
            } else {
                filesApi.getAppUpdateInfoStaging()
            }

    fun getChatMessages(page: Int): Single<ApiResponse<List<ChatMessage>>> =
        start2RunApi.getChatMessages(page)

    /**
     * Sends a chosen option id; the three methods below send fixed keys instead, through the same
     * endpoint.
     */
    fun sendChatMessage(optionId: Int): Single<List<ChatMessage>> =
            start2RunApi.sendChatMessage(SendChatMessageRequest(optionId)).map { it.data }

    /**
     * Each of these three sends one literal key string, and the server replies with the resulting
     * chat messages.
     */
    fun startChat(): Single<List<ChatMessage>> =
            start2RunApi.sendChatMessage(SendChatMessageRequest(key = "coach:ask")).map { it.data }

    fun sendEndRunChat(): Single<List<ChatMessage>> =
            start2RunApi.sendChatMessage(SendChatMessageRequest(key = "session:end")).map { it.data }

    fun sendHomeChat(): Single<List<ChatMessage>> =
            start2RunApi.sendChatMessage(SendChatMessageRequest(key = "home:open")).map { it.data }

    /**
     * `true` is sent as `1` and `false` as null, so the filter value is never `0`.
     */
    fun getCoaches(sortByRelevance: Boolean = false): Single<List<Coach>> =
            start2RunApi.getCoaches(if (sortByRelevance) 1 else null).map { it.data }

    /**
     * The integration type is the literal `strava`, and the authorization code travels in the
     * `clientId` field.
     */
    fun addStravaIntegration(authCode: String): Single<Integration> =
            start2RunApi.addIntegration(
                    IntegrationRequest(
                            type = "strava",
                            clientId = authCode
                    )
            ).map { it.data }

    /**
     * Only the integration's `id` is sent.
     */
    fun removeIntegration(integration: Integration): Completable =
            start2RunApi.removeIntegration(integration.id)

    fun getBundles(): Single<List<Bundle>> =
            start2RunApi.getBundles().map { it.data }

    /**
     * Emits the supported device ids as `Long` values.
     */
    fun getSupportedBluetoothDevices(): Single<List<Long>> =
            start2RunApi.getSupportedBluetoothDevices().map { it.data }

    fun getPromotions(page: Int): Single<ApiResponse<List<PromotionItem>>> =
            start2RunApi.getPromotions(page)

    fun getPromotion(promotionId: Int): Single<PromotionItemFull> =
            start2RunApi.getPromotion(promotionId).map { it.data }

    /**
     * Emits the promotion code returned for the claimed promotion.
     */
    fun claimPromotion(promotionId: Int): Single<PromotionCode> =
            start2RunApi.claimPromotion(promotionId).map { it.data }

    /**
     * Like the other paged lists, returns the full envelope, though it takes no page argument.
     */
    fun getArticles(): Single<ApiResponse<List<Article>>> =
            start2RunApi.getArticles()
}
