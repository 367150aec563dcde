package be.meltemex.start2run.ui.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable

/**
 * Adapter for the drop-down of an AutoCompleteTextView used as a fixed pick list. Subclasses make
 * an item view in onCreate, with its holder in the view's tag, and fill that holder in onBind.
 */
abstract class BaseDropDownAdapter<T>(context: Context) : BaseAdapter(), Filterable {
    private var items: List<T> = emptyList()

    abstract fun onCreate(parent: ViewGroup): View

    abstract fun onBind(viewHolder: Any, item: T)

    fun setData(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: onCreate(parent)
        onBind(view.tag, items[position])
        return view
    }

    /**
     * The text in the field never narrows the list. The filter reports no match, so setting the
     * chosen item's text closes the drop-down instead of opening it again.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults()

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {}
    }
}
