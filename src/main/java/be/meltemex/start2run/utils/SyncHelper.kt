/*
 * Starts the sync service and holds one status shared by all instances in a companion
 * BehaviorSubject that starts at DONE. setStatus pushes new values. The Flowable replays the
 * current status to each new subscriber, and LATEST keeps only the newest value when a subscriber
 * lags.
 */
package be.meltemex.start2run.utils

import android.content.Context
import android.content.Intent

import be.meltemex.start2run.service.SyncService

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

class SyncHelper(private val context: Context) {

    fun startSync() {
        // The intent comes from SyncService, so this class does not need to know how the service
        // is addressed.
        val intent = SyncService.getIntent(context)
        context.startService(intent)
    }

    enum class Status {
        DONE,
        ERROR,
        SYNCING
    }

    companion object {
        private val defaultStatus= Status.DONE
        private val syncStatusSubject = BehaviorSubject.createDefault(defaultStatus)

        fun setStatus(status: Status) = syncStatusSubject.onNext(status)
        fun getSyncStatusObservable(): Flowable<Status> {
            return syncStatusSubject.toFlowable(BackpressureStrategy.LATEST)
        }
        fun getSyncStatus(): Status {
            return syncStatusSubject.value ?: defaultStatus
        }
    }
}
