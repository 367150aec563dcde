/*
 * Prepares the audio a training run needs: the selected training, the shared audio package, a
 * spoken clip of the user's first name and the training's intro clip. start first fetches and
 * caches the training, then combines three checks with Single.zip to decide which audio pieces are
 * missing or stale. It passes those flags to the progress tracker in AudioFilesHelper and then
 * runs the needed downloads one after another. Failures fall back to data already on the device
 * where the code allows: a cached training, an existing package file, or simply skipping the name
 * clip. Nothing is fetched until the returned Completable is subscribed.
 */
package be.meltemex.start2run.datamanager

import be.meltemex.start2run.api.model.AudioPackageResponse
import be.meltemex.start2run.exceptions.AudioPackageConnectionException
import be.meltemex.start2run.exceptions.AudioPackageDownloadException
import be.meltemex.start2run.utils.AudioFilesHelper
import be.meltemex.start2run.utils.PreferencesHelper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function3
import java.util.Locale

class DownloadAudioFilesUseCase(
    private val audioFilesHelper: AudioFilesHelper,
    private val preferencesHelper: PreferencesHelper,
    private val dataManager: DataManager
) {

    /**
     * The training must be cached before the intro check runs, because that check reads the cached
     * training; andThen gives this order. The zip's arguments are built when start is called, so
     * the user-name file check (a Single.just) is evaluated then, not at subscription.
     */
    fun start(): Completable {
        // A missing first name becomes an empty string, which later turns the name download off.
        val userName = preferencesHelper.getUserFirstName()?.toLowerCase(Locale.getDefault()) ?: ""
        val audioPackageBaseUrl = PreferencesHelper.getCoachAudioPackageBaseUrl() ?: ""
        // A training id of 0 is treated as no selection: both the training fetch and the intro
        // download are skipped.
        val trainingId = preferencesHelper.getSelectedTraining()

        return getDownloadTrainingNeededSingle(trainingId)
            .flatMapCompletable { downloadTrainingNeeded ->
                getTrainingCompletable(downloadTrainingNeeded, trainingId) }
                .andThen(Single.zip<Boolean, DownloadAudioPackageInfo, Boolean, AudioFilesDownloadInfo>(
                    getDownloadTrainingIntroNeededSingle(trainingId),
                    getDownloadAudioPackageNeededSingle(
                        "4.1.1",
                        audioPackageBaseUrl),
                    getDownloadUserNameNeededSingle(userName, audioPackageBaseUrl),
                    Function3 { downloadTrainingIntroNeeded, downloadAudioPackageNeeded, downloadUserNameNeeded -> AudioFilesDownloadInfo(
                        downloadAudioPackageNeeded.downloadNeeded,
                        downloadAudioPackageNeeded.response,
                        downloadTrainingIntroNeeded,
                        downloadUserNameNeeded
                    )
                })
            .doOnSuccess { audioFilesHelper.initializeProgress(it.downloadAudioPackageNeeded, it.downloadUserNameNeeded, it.downloadTrainingIntroNeeded) }
            .flatMapCompletable {
                // Runs in the order package, user name, intro. A package or intro error ends the
                // chain, but user-name errors are swallowed.
                getAudioPackageCompletable(it.downloadAudioPackageNeeded, it.audioPackageResponse, "4.1.1", audioPackageBaseUrl)
                    .andThen(getUserNameCompletable(it.downloadUserNameNeeded, userName, audioPackageBaseUrl))
                    .andThen(getTrainingIntroCompletable(it.downloadTrainingIntroNeeded, trainingId)) })
    }

    private fun getDownloadTrainingNeededSingle(trainingId: Int): Single<Boolean> {
        // The training is always downloaded again, even when it is already cached.
        return if (trainingId != 0) Single.just(true) else Single.just(false)
    }

    private fun getDownloadTrainingIntroNeededSingle(trainingId: Int): Single<Boolean> {
        return if (trainingId != 0) {
            // If no training is cached, toSingle(true) reports that the intro is needed. If the
            // cached training has a null or empty audioIntro, the result is false. If it has an
            // intro but the file is absent, the result is true.
            dataManager.getCachedTraining(trainingId)
                    .map { !it.audioIntro.isNullOrEmpty() && !audioFilesHelper.hasTrainingIntroFile(it.audioIntro) }
                    .toSingle(true)
        } else {
            Single.just(false) }
    }

    private fun getDownloadAudioPackageNeededSingle(
        audioPackageVersion: String,
        audioPackageBaseUrl: String
    ): Single<DownloadAudioPackageInfo> {
        // A download is needed when the server's last-modified value differs from the saved one,
        // or when the package file is missing. On any request error the response is null, and a
        // download is needed only if no file exists.
        return dataManager.downloadAudioPackage(audioPackageVersion, audioPackageBaseUrl)
                .map { audioPackageResponse ->
                    val downloadAudioPackageNeeded =
                        audioPackageResponse.lastModifiedValue != preferencesHelper.getAudioPackageLastModifiedValue(
                            audioPackageVersion, audioPackageBaseUrl) ||
                                !audioFilesHelper.hasAudioPackageFile(audioPackageVersion, audioPackageBaseUrl)
                    return@map DownloadAudioPackageInfo(downloadAudioPackageNeeded,
                        audioPackageResponse)
                }
                .onErrorResumeNext { _ -> Single.just(DownloadAudioPackageInfo(
                    !audioFilesHelper.hasAudioPackageFile(audioPackageVersion, audioPackageBaseUrl),
                    null)) }
    }

    private fun getDownloadUserNameNeededSingle(
        username: String,
        audioPackageBaseUrl: String
    ): Single<Boolean> {
        // Example: an empty name gives false without checking files; "an" with no stored file
        // gives true.
        return Single.just(username.isNotEmpty() && !audioFilesHelper.hasAudioNameFile(username, audioPackageBaseUrl))
    }

    private fun getAudioPackageCompletable(
        downloadAudioPackageNeeded: Boolean,
        audioPackageResponse: AudioPackageResponse?,
        audioPackageVersion: String,
        audioPackageBaseUrl: String
    ): Completable {
        return if (!downloadAudioPackageNeeded) {
            Completable.complete()
        } else {
            // A download is needed but no response arrived, so there is nothing to write and the
            // whole chain fails.
            if (audioPackageResponse == null) {
                Completable.error(AudioPackageConnectionException(
                    "The connection to the audio package api could not be established."))
            } else {
                // The last-modified value is saved only after the write succeeds. A failed write
                // therefore keeps the old value and triggers a new download next time.
                Single.fromCallable {
                    audioFilesHelper.writeAudioPackageResponseBodyToFile(
                        audioPackageResponse.responseBody, audioPackageVersion, audioPackageBaseUrl) }
                    .doOnSuccess { preferencesHelper.saveAudioPackageLastModifiedValue(audioPackageVersion, audioPackageBaseUrl, audioPackageResponse.lastModifiedValue) }
                    .ignoreElement()
                    .onErrorResumeNext { error ->
                        if (error is AudioPackageDownloadException &&
                            audioFilesHelper.hasAudioPackageFile(audioPackageVersion, audioPackageBaseUrl)
                        ) {
                            // The existing package file is kept, and its progress is marked done
                            // so the tracker can still finish.
                            audioFilesHelper.setAudioPackageProgressToDone()
                            Completable.complete()
                        } else {
                            Completable.error(error)
                        }
                    }
            }
        }
    }

    private fun getUserNameCompletable(
        downloadUserNameNeeded: Boolean,
        userName: String,
        audioPackageBaseUrl: String
    ): Completable {
        return if (downloadUserNameNeeded) {
            // The value returned by the write is discarded by ignoreElement. Only success or error
            // matters here.
            dataManager.downloadAudioName(userName, audioPackageBaseUrl)
                    .map { audioFilesHelper.writeAudioNameResponseBodyToFile(it, userName, audioPackageBaseUrl) }
                    // Errors while downloading or writing the audio name file are ignored;
                    // the user name progress is set to done.
                    .doOnError { audioFilesHelper.setUserNameProgressToDone() }
                    .ignoreElement()
                    .onErrorComplete()
        } else {
            Completable.complete()
        }
    }

    private fun getTrainingCompletable(
        downloadTrainingNeeded: Boolean,
        trainingId: Int
    ): Completable {
        return if (downloadTrainingNeeded) {
            // The freshly fetched training is cached on success. On failure, the cache is checked
            // with a blocking call, and a cached copy lets the chain continue.
            dataManager.getTraining(trainingId)
                    .doOnSuccess { dataManager.cacheTraining(it) }
                    .ignoreElement()
                    .onErrorResumeNext { error ->
                        if (!dataManager.getCachedTraining(trainingId).isEmpty.blockingGet()) {
                            Completable.complete()
                        } else {
                            Completable.error(error)
                        }
                    }
        } else {
            Completable.complete()
        }
    }

    private fun getTrainingIntroCompletable(
        downloadTrainingIntroNeeded: Boolean,
        trainingId: Int
    ): Completable {
        return if (downloadTrainingIntroNeeded) {
            // There is no fallback here, so a failed intro download or write fails the Completable
            // returned by start.
            dataManager.downloadAudioIntro(trainingId)
                    .doOnSuccess { audioFilesHelper.writeTrainingIntroResponseBodyToFile(it.responseBody, it.trainingIntroUrl) }
                    .ignoreElement()
        } else {
            Completable.complete()
        }
    }

    /**
     * Holds the zipped results that drive both progress initialization and the download steps.
     */
    private data class AudioFilesDownloadInfo(
        val downloadAudioPackageNeeded: Boolean,
        val audioPackageResponse: AudioPackageResponse?,
        val downloadTrainingIntroNeeded: Boolean,
        val downloadUserNameNeeded: Boolean
    )

    /**
     * Pairs the package decision with the response whose body is written later; the response is
     * null when the request failed.
     */
    private data class DownloadAudioPackageInfo(
        val downloadNeeded: Boolean,
        val response: AudioPackageResponse?
    )
}
