package be.meltemex.start2run.ui.settings.list.utils

import be.meltemex.start2run.ui.settings.list.CoachAdapter
import be.meltemex.start2run.ui.settings.model.CoachListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class CoachDiffCallback(
    oldList: List<ListItem>,
    newList: List<ListItem>
) : BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean =
        when (viewType) {
            // A coach row is identified by its coach, so a change of selection rebinds the same row.
            CoachAdapter.TYPE_COACH -> (oldData as CoachListItem).coach.id == (newData as CoachListItem).coach.id
            CoachAdapter.TYPE_HEADER -> oldData == newData
            else -> false
        }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean = oldData == newData
}
