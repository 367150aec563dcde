/*
 * Tells a DiffUtil-based list which member-benefits rows are the same item and whether their
 * content changed, keyed by the adapter's view types. Content is compared with plain equals on the
 * row data, and a changed row passes its new data to the adapter as the payload.
 */
package be.meltemex.start2run.ui.home.list.utils

import be.meltemex.start2run.model.Article
import be.meltemex.start2run.model.Header
import be.meltemex.start2run.ui.home.list.MemberBenefitsAdapter
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class MemberBenefitsDiffUtilCallback(oldList: List<ListItem>, newList: List<ListItem>) :
    BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            // Headers match by title and articles by id. Empty, toolbar, promotions and read-all rows
            // always count as the same item, and unknown types never match.
            MemberBenefitsAdapter.VIEW_TYPE_HEADER -> (oldData as Header).title == (newData as Header).title
            MemberBenefitsAdapter.VIEW_TYPE_ARTICLE -> (oldData as Article).id == (newData as Article).id
            MemberBenefitsAdapter.VIEW_TYPE_EMPTY,
            MemberBenefitsAdapter.VIEW_TYPE_TOOLBAR,
            MemberBenefitsAdapter.VIEW_TYPE_PROMOTIONS,
            MemberBenefitsAdapter.VIEW_TYPE_READ_ALL_ARTICLES -> true
            else -> false

        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        // Two rows with equal data by equals count as unchanged, so no change payload is asked
        // for.
        return oldData == newData
    }

    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? {
        // The new row data itself is the payload, so the adapter gets the updated object as it is.
        return newData
    }
}
