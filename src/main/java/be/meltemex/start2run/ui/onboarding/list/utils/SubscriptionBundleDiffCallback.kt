/*
 * Diff rules for the subscription bundle list: rows of type TYPE_BUNDLE match by bundle id,
 * contents compare with equals, and the new data object is handed on as the change payload.
 */
package be.meltemex.start2run.ui.onboarding.list.utils

import be.meltemex.start2run.ui.onboarding.list.SubscriptionBundleAdapter
import be.meltemex.start2run.ui.onboarding.model.SubscriptionBundleListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class SubscriptionBundleDiffCallback(
    oldList: List<ListItem>,
    newList: List<ListItem>
) : BaseDiffCallback(oldList, newList) {

    /**
     * Rows of any other view type never match, so the diff treats them as removed and inserted.
     * For TYPE_BUNDLE, both values must be SubscriptionBundleListItem or the cast throws.
     */
    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            // Subscription bundle items are matched by bundle id
            SubscriptionBundleAdapter.TYPE_BUNDLE -> {
                (oldData as SubscriptionBundleListItem).bundle.id ==
                    (newData as SubscriptionBundleListItem).bundle.id
            }
            else -> false
        }
    }

    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        // Relies on the items' own equals, with null equal only to null.
        return oldData == newData
    }

    /**
     * The whole new item is the payload, so a bind can update from it without a full rebind.
     */
    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? = newData
}
