// Stand-in for be.nextapps.core (the app maker's own library, not available): a RecyclerView adapter over a
// list of ListItem rows. setData diffs the new list against the shown one and dispatches the changes; rows are
// bound through bind, or through bindDiff when the diff gives a change payload. Written from the app's callers.
package be.nextapps.core.ui.list

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: List<ListItem> = emptyList()

    fun setData(newData: List<ListItem>) {
        val copy = newData.toList()
        val result = DiffUtil.calculateDiff(getDiffCallback(data, copy))
        data = copy
        result.dispatchUpdatesTo(this)
    }

    /** By default rows match when their data are equal. */
    open fun getDiffCallback(oldData: List<ListItem>, newData: List<ListItem>): DiffUtil.Callback =
        object : BaseDiffCallback(oldData, newData) {
            override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?) = oldData == newData
            override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?) = oldData == newData
        }

    abstract fun bind(holder: RecyclerView.ViewHolder, item: Any?)

    /** Applies a change payload; returns false when the holder needs a full bind instead. */
    open fun bindDiff(holder: RecyclerView.ViewHolder, diffPayload: Any): Boolean = false

    override fun getItemCount() = data.size

    override fun getItemViewType(position: Int) = data[position].viewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder, data[position].data)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty() || !bindDiff(holder, payloads.last())) onBindViewHolder(holder, position)
    }
}
