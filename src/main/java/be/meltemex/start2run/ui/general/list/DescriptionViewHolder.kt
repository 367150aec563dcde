/*
 * Shows one description string in a list row: create inflates the row layout, and bind sets the
 * text each time the row is rebound.
 */
package be.meltemex.start2run.ui.general.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R

class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(description: String) {
        // The TextView is looked up again on every bind rather than cached.
        itemView.findViewById<TextView>(R.id.textViewDescription).text = description
    }

    companion object {
        fun create(parent: ViewGroup): DescriptionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_connect_description,
                    parent,
                    false)
            return DescriptionViewHolder(view)
        }
    }
}
