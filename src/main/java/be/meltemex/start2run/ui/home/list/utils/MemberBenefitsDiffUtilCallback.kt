package be.meltemex.start2run.ui.home.list.utils

import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Header
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class MemberBenefitsDiffUtilCallback(oldList: List<ListItem>, newList: List<ListItem>) :
    BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            // Headers match by title and articles by id. Types 1, 2, 4 and 6 always count as the
            // same item, and unknown types never match.
            3 -> (oldData as Header).title == (newData as Header).title
            5 -> (oldData as Article).id == (newData as Article).id
            1,
            2,
            4,
            6 -> true
            else -> false

        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return oldData == newData
    }

    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? {
        // The whole new data object is the payload, so a bound holder can update in place.
        return newData
    }
}
