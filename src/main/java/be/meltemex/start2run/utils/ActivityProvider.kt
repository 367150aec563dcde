/*
 * Tracks activities in registration order; an entry stays listed until removeActivity runs for it,
 * even after its activity is collected.
 */
package be.meltemex.start2run.utils

import android.app.Activity
import java.lang.ref.WeakReference

// Holds weak references to the registered activities; the last one added is the current activity.
object ActivityProvider {
    private var activities = mutableListOf<WeakReference<Activity>>()

    fun addActivity(activity: Activity) {
        activities.add(WeakReference(activity))
    }

    fun removeActivity(activity: Activity) {
        // Scans from newest to oldest, skipping cleared references, and removes only the newest
        // entry whose activity has the same hashCode.
        activities.listIterator(activities.size).let { iterator ->
            var removeTarget: WeakReference<Activity>? = null
            while (iterator.hasPrevious()) {
                val previous = iterator.previous()
                previous.get()?.let {
                    if (it.hashCode() == activity.hashCode()) removeTarget = previous
                }

                if (removeTarget != null) break
            }

            removeTarget?.let { activities.remove(it) }
        }
    }

    fun getCurrentActivity(): Activity? {
        // Returns null if the newest entry was collected, even when older entries still hold live
        // activities.
        return activities.lastOrNull()?.get()
    }
}
