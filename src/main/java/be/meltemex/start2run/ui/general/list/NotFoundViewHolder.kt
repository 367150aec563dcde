/*
 * Shows a fixed row whose only behaviour is a button that forwards clicks to onNotFoundClicked on
 * the listener given at creation. The handler is set once in init, so this holder has no bind
 * method and keeps no per-item state.
 */
package be.meltemex.start2run.ui.general.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R

class NotFoundViewHolder(view: View, private val listener: OnItemClickListener) :
    RecyclerView.ViewHolder(view) {

    interface OnItemClickListener {
        fun onNotFoundClicked()
    }

    init {
        // Set once, because the listener stays fixed for the life of the holder.
        itemView.findViewById<Button>(R.id.buttonNotFound).setOnClickListener {
            listener.onNotFoundClicked()
        }
    }

    companion object {
        fun create(parent: ViewGroup, listener: OnItemClickListener): NotFoundViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_connect_not_found,
                parent,
                false
            )
            return NotFoundViewHolder(view, listener)
        }
    }
}
