/*
 * Tells the diff which share-list rows are the same item and whether they changed: camera rows
 * always match, and background rows match on their background value. Contents are compared by
 * equality, and the new item itself is handed on as the change payload.
 */
package be.meltemex.start2run.ui.session.list.utils

import be.meltemex.start2run.ui.session.list.ShareBackgroundAdapter.Companion.VIEW_TYPE_BACKGROUND
import be.meltemex.start2run.ui.session.list.ShareBackgroundAdapter.Companion.VIEW_TYPE_CAMERA
import be.meltemex.start2run.ui.session.model.ShareBackgroundListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class ShareBackgroundDiffCallback(oldList: List<ListItem>, newList: List<ListItem>)
    : BaseDiffCallback(oldList, newList) {

    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean =
        when (viewType) {
            // Any camera row matches any other camera row.
            VIEW_TYPE_CAMERA -> true
            // background is their own id
            VIEW_TYPE_BACKGROUND ->
                (oldData as ShareBackgroundListItem).background == (newData as ShareBackgroundListItem).background
            else -> false
        }

    /**
     * Equality covers the selected flag, so a selection change counts as a content change.
     */
    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean = oldData == newData

    override fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? = newData

}
