/*
 * Runs one background sync at a time and reports its result through SyncHelper. Each round runs
 * the user refresh, the Bluetooth device download and the upload of cached run sessions in
 * parallel, then sets the status and stops the service. The two flags merge start requests that
 * arrive during a round into a single follow-up round, so rounds never run side by side.
 */
package be.meltemex.start2run.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.utils.SyncHelper

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SyncService : Service() {
    /**
     * Every start request sets this, and each new round clears it. If it is still true when a
     * round ends, another round runs instead of stopping. Example: three starts during one round
     * leave it true, so exactly one extra round follows.
     */
    private var restartSync = false
    private var syncStarted = false

    private val disposables: CompositeDisposable = CompositeDisposable()



    override fun onBind(intent: Intent?): IBinder? = null


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        restartSync = true
        if (!syncStarted) startNextSync()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any round still in flight, so a SYNCING status is moved to DONE rather
        // than left in place after the service is gone.
        disposables.dispose()
        if (SyncHelper.getSyncStatus() == SyncHelper.Status.SYNCING) {
            SyncHelper.setStatus(SyncHelper.Status.DONE)
        }
    }

    private fun startNextSync() {
        syncStarted = true
        restartSync = false

        SyncHelper.setStatus(SyncHelper.Status.SYNCING)

        // This is the only source not wrapped in onErrorComplete, so its failure is the only one
        // that reaches the error branch and ends with ERROR status.
        val fetchUser = DataManager.refreshUser()

        val fetchSupportedBluetoothDevices = DataManager.getSupportedBluetoothDevices()
            .flatMapCompletable { DataManager.saveSupportedBluetoothDevicesInCache(it) }
            .onErrorComplete()

        // Only the first cache emission is used. Each session is removed from the cache by its
        // startedAt only after its save succeeds, and any failure stops the remaining uploads
        // without an error.
        val fetchUnsyncedRunSessions = DataManager.getRunSessionsFromCache()
            .firstOrError()
            .flatMapCompletable { unsyncedRunSessions ->
                Observable.fromIterable(unsyncedRunSessions)
                    .flatMapCompletable { unsavedRunSession ->
                        DataManager.saveRunSession(unsavedRunSession)
                            .flatMapCompletable { DataManager.deleteRunSessionFromCache(unsavedRunSession.startedAt) }
                    }
            }
            .onErrorComplete()


        val disposable = Completable.mergeArray(fetchUser, fetchSupportedBluetoothDevices, fetchUnsyncedRunSessions)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Both callbacks run on the main thread, the same thread as onStartCommand, so the
                // flag checks here see every start request made before the round ended.
                if (restartSync) {
                    startNextSync()
                } else {
                    SyncHelper.setStatus(SyncHelper.Status.DONE)
                    onSyncComplete()
                }
            }, {
                if (restartSync) {
                    startNextSync()
                } else {
                    SyncHelper.setStatus(SyncHelper.Status.ERROR)
                    onSyncComplete()
                }
            })

        disposables.add(disposable)
    }

    private fun onSyncComplete() {
        syncStarted = false
        stopSelf()
    }

    companion object {
        fun getIntent(context: Context) : Intent = Intent(context, SyncService::class.java)

    }
}
