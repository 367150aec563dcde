/*
 * Runs the audio file download use case off the main thread, reports progress and the outcome
 * through RefreshAudioFilesHelper, and stops itself when a run ends. A start request that arrives
 * during a run sets a flag instead of starting a second run. When the current run succeeds or
 * fails, a fresh run starts instead of the service finishing.
 */
package be.meltemex.start2run.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.datamanager.DownloadAudioFilesUseCase
import be.meltemex.start2run.utils.AudioFilesHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.RefreshAudioFilesHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RefreshAudioFilesService: Service() {

    companion object {
        /**
         * The three work shares add up to 1.
         */
        const val WORK_SHARE_USER_NAME: Float = 0.02F
        const val WORK_SHARE_TRAINING_INTRO: Float = 0.04F
        const val WORK_SHARE_AUDIO_PACKAGE: Float = 0.94F
        fun getIntent(context: Context) = Intent(context, RefreshAudioFilesService::class.java)
    }
    private lateinit var audioFilesHelper: AudioFilesHelper
    private var disposable: Disposable? = null

    /**
     * downloadStarted prevents parallel runs. restartDownload records start requests that arrive
     * while a run is in progress.
     */
    private var downloadStarted = false
    private var restartDownload = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        audioFilesHelper = AudioFilesHelper(this)
        audioFilesHelper.setAudioFilesProgressListener { progress ->
            RefreshAudioFilesHelper.onProgressChanged(progress)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        restartDownload = true
        if (!downloadStarted) {
            startNextDownload()
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing drops the result callbacks, so neither onLoaded nor onError is reported.
        disposable?.dispose()
    }

    private fun startNextDownload() {
        downloadStarted = true
        // The flag is cleared before the run, so only requests arriving during this run trigger
        // another one.
        restartDownload = false

        RefreshAudioFilesHelper.onProgressChanged(0F)

        disposable = DownloadAudioFilesUseCase(audioFilesHelper, PreferencesHelper, DataManager)
                .start()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // A newer request takes priority over reporting this result. The progress
                    // reset to 0 is sent again for the new run.
                    if (restartDownload) {
                        startNextDownload()
                    } else {
                        RefreshAudioFilesHelper.onLoaded()
                        onDownloadComplete()
                    }
                }, {
                    if (restartDownload) {
                        startNextDownload()
                    } else {
                        RefreshAudioFilesHelper.onError()
                        onDownloadComplete()
                    }
                })
    }

    private fun onDownloadComplete() {
        downloadStarted = false
        stopSelf()
    }
}
