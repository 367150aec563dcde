/*
 * Renders a list that mixes header titles with training schemes, inflating one of two row layouts
 * per view type and filling each row from the item handed to bind. Header rows take a String.
 * Scheme rows take a SchemeWrapper and show the name, a description ending in a period followed by
 * the condition, and progress as either a circular indicator or a completion icon. Every scheme
 * holder shares the listener passed to the constructor and reports taps to it. The item at each
 * position must match its holder's type, because bind casts without checking.
 */
package be.meltemex.start2run.ui.trainings.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Scheme
import be.meltemex.start2run.ui.trainings.model.SchemeWrapper
import be.meltemex.start2run.views.CircularProgressView
import be.nextapps.core.ui.list.BaseAdapter

class SchemeAdapter(private val listener: SchemeAdapterListener) : BaseAdapter() {

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_SCHEME = 1
    }

    interface SchemeAdapterListener {
        fun onSchemeClicked(scheme: Scheme)
    }

    /**
     * Any view type other than the two constants fails here with an IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> SchemeHeaderViewHolder.create(parent)
            VIEW_TYPE_SCHEME -> SchemeViewHolder.create(parent, listener)
            else -> error("Invalid view type $viewType")
        }
    }

    /**
     * A mismatched item, such as a String reaching a scheme holder, throws ClassCastException;
     * holders of any other type are left untouched.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is SchemeHeaderViewHolder -> holder.bind(item as String)
            is SchemeViewHolder -> holder.bind(item as SchemeWrapper)
        }
    }

    class SchemeHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(title: String) {
            itemView.findViewById<TextView>(R.id.textTitle).text = title
        }

        companion object {
            fun create(parent: ViewGroup): SchemeHeaderViewHolder {
                val context = parent.context
                val view: View = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_scheme_header, parent, false)
                return SchemeHeaderViewHolder(view)
            }
        }
    }

    class SchemeViewHolder(
            view: View,
            private val listener: SchemeAdapterListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set on every bind, so a recycled holder always reports the scheme it currently shows; a
         * click before the first bind would throw UninitializedPropertyAccessException.
         */
        private lateinit var schemeWrapper: SchemeWrapper

        init {
            itemView.setOnClickListener {
                listener.onSchemeClicked(schemeWrapper.scheme)
            }
        }

        fun bind(schemeWrapper: SchemeWrapper) {
            this.schemeWrapper = schemeWrapper

            // Trims whitespace and appends a period only when missing, e.g. "Run twice a week "
            // becomes "Run twice a week." while "Easy pace." stays as is.
            val description = schemeWrapper.scheme.description.trim().let {
                if(it.endsWith(".")) it else "$it."
            }
            val condition = schemeWrapper.scheme.condition
            // The zero guard avoids 0F/0, which would give NaN; otherwise e.g. 3 of 12 trainings
            // gives 0.25.
            val progress = if(schemeWrapper.scheme.trainingCount == 0) 0F else
                    schemeWrapper.scheme.completedTrainingCount.toFloat() / schemeWrapper.scheme.trainingCount
            // Exact equality holds when the completed count equals a nonzero training count, e.g.
            // 12/12 gives exactly 1F.
            val isComplete = progress == 1F

            itemView.findViewById<ImageView>(R.id.imageViewSelected).visibility =
                    if(schemeWrapper.isActive) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.textTitle).text = schemeWrapper.scheme.name
            // The two parts are joined with one space, e.g. "Easy pace." and "Twice weekly" give
            // "Easy pace. Twice weekly".
            itemView.findViewById<TextView>(R.id.textDescription).text = listOf(description, condition).joinToString(" ")

            itemView.findViewById<CircularProgressView>(R.id.progressViewScheme).setProgress(progress, false)
            // The progress ring and the completion icon use opposite conditions, so exactly one of
            // them is visible.
            itemView.findViewById<CircularProgressView>(R.id.progressViewScheme).visibility =
                    if(!isComplete) View.VISIBLE else View.GONE

            itemView.findViewById<ImageView>(R.id.imageViewSchemeComplete).visibility =
                    if(isComplete) View.VISIBLE else View.GONE
        }

        companion object {
            fun create(parent: ViewGroup, listener: SchemeAdapterListener): SchemeViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_scheme, parent, false)
                return SchemeViewHolder(view, listener)
            }
        }

    }

}
