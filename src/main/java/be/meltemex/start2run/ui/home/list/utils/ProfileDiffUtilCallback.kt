package be.meltemex.start2run.ui.home.list.utils

import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class ProfileDiffUtilCallback(oldList: List<ListItem>, newList: List<ListItem>) :
    BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            // Run sessions match by the id of their run session. Types 1, 2, 4, 5, 6 and 7 always
            // count as the same item.
            3 -> (oldData as RunSessionWayPointsWrapper).runSession.id == (newData as RunSessionWayPointsWrapper).runSession.id
            1,
            2,
            4,
            5,
            6,
            7 -> true
            else -> false

        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return oldData == newData
    }

    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? {
        // Only types 1 and 3 pass the new data as the payload. Other types fall back to the base
        // payload.
        when (viewType) {
            1,
            3 -> return newData
        }
        return super.getChangePayload(viewType, oldData, newData)
    }
}
