// Stand-in for be.nextapps.core (the app maker's own library, not available): a DiffUtil callback over two
// ListItem lists that compares rows of the same view type through their data. Written from the app's callers.
package be.nextapps.core.ui.list

import androidx.recyclerview.widget.DiffUtil

abstract class BaseDiffCallback(private val oldList: List<ListItem>, private val newList: List<ListItem>) : DiffUtil.Callback() {

    abstract fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean

    abstract fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean

    /** The payload handed to BaseAdapter.bindDiff; null means a full bind. */
    open fun getChangePayload(viewType: Int, oldData: Any?, newData: Any?): Any? = null

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.viewType == new.viewType && areItemsTheSame(old.viewType, old.data, new.data)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        return areContentsTheSame(old.viewType, old.data, newList[newItemPosition].data)
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val old = oldList[oldItemPosition]
        return getChangePayload(old.viewType, old.data, newList[newItemPosition].data)
    }
}
