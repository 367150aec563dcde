/*
 * Renders a section header with a title and an optional action button. The click handler is set
 * once in init and reads the header saved by the latest bind, so a recycled row reports the action
 * of the header it currently shows. The button is hidden when the action type is NONE.
 */
package be.meltemex.start2run.ui.general.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.model.Header

import com.google.android.material.button.MaterialButton

class HeaderViewHolder(view: View, private val listener: HeaderViewHolderListener? = null) :
    RecyclerView.ViewHolder(view) {

    interface HeaderViewHolderListener {
        fun onActionClicked(actionType: Header.ActionType)
    }

    /**
     * Holds the header from the latest bind, which the click handler reads.
     */
    private lateinit var header: Header

    init {
        itemView.findViewById<MaterialButton>(R.id.buttonAction).setOnClickListener {
            // When no listener was passed, clicks are ignored.
            listener?.onActionClicked(header.actionType)
        }
    }

    fun bind(header: Header) {
        this.header = header

        itemView.findViewById<TextView>(R.id.textTitle).text = header.title
        itemView.findViewById<MaterialButton>(R.id.buttonAction).run {
            visibility = if (header.actionType != Header.ActionType.NONE) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // actionName is an optional string resource id; when it is null the button text is set
            // to null.
            text = header.actionType.actionName
                ?.let { itemView.context.getString(it) }
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            listener: HeaderViewHolderListener? = null
        ): HeaderViewHolder =
            HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_header,
                    parent,
                    false
                ),
                listener
            )
    }
}
