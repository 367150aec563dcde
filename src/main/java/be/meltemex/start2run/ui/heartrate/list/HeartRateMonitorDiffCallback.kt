/*
 * Tells a RecyclerView diff which rows of the heart rate monitor list stand for the same entry and
 * whether their content changed, choosing the rule by the adapter's view type constants. Monitor
 * rows match by device address, so a device whose connection state changes keeps its row rather
 * than being removed and reinserted. The new item itself is handed back as the change payload.
 */
package be.meltemex.start2run.ui.heartrate.list

import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter.Companion.TYPE_DESCRIPTION
import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter.Companion.TYPE_HEADER
import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter.Companion.TYPE_HEART_RATE_MONITOR
import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter.Companion.TYPE_NOT_FOUND
import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter.Companion.TYPE_NO_BLUETOOTH
import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter.Companion.TYPE_NO_PERMISSION
import be.meltemex.start2run.ui.heartrate.model.HeartRateMonitorListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class HeartRateMonitorDiffCallback(oldList: List<ListItem>, newList: List<ListItem>) : BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            TYPE_DESCRIPTION -> {
                oldData == newData
            }
            // Rows of these types carry no identity of their own here, so any two of the same type
            // count as the same row, and only the equality check in areContentsTheSame decides
            // whether a rebind is needed.
            TYPE_HEADER, TYPE_NOT_FOUND, TYPE_NO_PERMISSION, TYPE_NO_BLUETOOTH -> {
                true
            }
            TYPE_HEART_RATE_MONITOR -> {
                (oldData as HeartRateMonitorListItem).heartRateMonitorDevice.address ==
                    (newData as HeartRateMonitorListItem).heartRateMonitorDevice.address
            }
            else -> {
                false
            }
        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return oldData == newData
    }

    /**
     * The whole new item is the payload, which HeartRateMonitorsAdapter.bindDiff casts back to
     * HeartRateMonitorListItem for monitor rows.
     */
    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? {
        return newData
    }
}
