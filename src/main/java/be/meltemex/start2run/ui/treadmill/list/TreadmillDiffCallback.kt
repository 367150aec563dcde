/*
 * Tells DiffUtil which treadmill-list rows are the same row and whether their data changed, keyed
 * on the adapter's view type constants.
 */
package be.meltemex.start2run.ui.treadmill.list

import be.meltemex.start2run.ui.treadmill.model.TreadmillListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class TreadmillDiffCallback(
    oldList: List<ListItem>,
    newList: List<ListItem>
) : BaseDiffCallback(oldList, newList) {
    /**
     * Header, status and speed-settings rows count as the same row whenever their type matches.
     * Treadmills match by device, so a selection change updates that row in place instead of
     * removing and reinserting it.
     */
    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            TreadmillAdapter.TYPE_HEADER,
            TreadmillAdapter.TYPE_NOT_FOUND,
            TreadmillAdapter.TYPE_NO_PERMISSION,
            TreadmillAdapter.TYPE_NO_BLUETOOTH,
            TreadmillAdapter.TYPE_SPEED_SETTINGS -> true

            TreadmillAdapter.TYPE_DESCRIPTION -> oldData == newData

            TreadmillAdapter.TYPE_TREADMILL -> {
                val oldItem = oldData as TreadmillListItem
                val newItem = newData as TreadmillListItem
                oldItem.device == newItem.device
            }

            else -> false
        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return oldData == newData
    }

    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? {
        return newData
    }
}
