package be.meltemex.start2run.ui.home.list.utils

import be.meltemex.start2run.model.RunSessionWayPointsWrapper
import be.meltemex.start2run.ui.home.list.ProfileAdapter
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class ProfileDiffUtilCallback(oldList: List<ListItem>, newList: List<ListItem>) :
    BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            // Run sessions match by the id of their run session. All other known types always
            // count as the same item.
            ProfileAdapter.TYPE_HISTORY -> (oldData as RunSessionWayPointsWrapper).runSession.id == (newData as RunSessionWayPointsWrapper).runSession.id
            ProfileAdapter.TYPE_USER,
            ProfileAdapter.TYPE_HEADER,
            ProfileAdapter.TYPE_HISTORY_MIGRATING,
            ProfileAdapter.TYPE_UNSAVED_RUN_SESSIONS,
            ProfileAdapter.TYPE_EMPTY_HISTORY,
            ProfileAdapter.TYPE_TOOLBAR -> true
            else -> false

        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return oldData == newData
    }

    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? {
        // Only user and history rows pass the new data as the payload. Other types fall back to the base
        // payload.
        when (viewType) {
            ProfileAdapter.TYPE_USER,
            ProfileAdapter.TYPE_HISTORY -> return newData
        }
        return super.getChangePayload(viewType, oldData, newData)
    }
}
