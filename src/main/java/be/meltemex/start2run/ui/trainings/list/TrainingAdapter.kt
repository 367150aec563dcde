/*
 * Turns header titles and training items into RecyclerView rows. onCreateViewHolder picks a holder
 * by view type, and bind passes each item to that holder: headers get a String, trainings get a
 * TrainingWrapper. Training rows show the number, a limit-and-intensity line, a completion or
 * intensity icon and segment weights. Taps are reported through the adapter's listener.
 */
package be.meltemex.start2run.ui.trainings.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.trainings.model.TrainingWrapper
import be.meltemex.start2run.views.SegmentsView
import be.nextapps.core.ui.list.BaseAdapter

class TrainingAdapter(
    private val listener: TrainingAdapterListener,
) : BaseAdapter() {

    /**
     * These are the only codes onCreateViewHolder accepts; any other value throws there.
     */
    companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_TRAINING = 2
    }

    /**
     * Receives the Training behind a tapped training row.
     */
    interface TrainingAdapterListener {

        fun onTrainingClicked(training: Training)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_HEADER -> HeaderViewHolder.create(parent)
        VIEW_TYPE_TRAINING -> TrainingViewHolder.create(parent, listener)
        else -> throw IllegalStateException("Invalid view type $viewType")
    }

    /**
     * A header holder must get a String and a training holder a TrainingWrapper, or the cast
     * throws ClassCastException; other holder types are ignored.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        if (holder is HeaderViewHolder) holder.bind(item as String)
        else if (holder is TrainingViewHolder) holder.bind(item as TrainingWrapper)
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): HeaderViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_training_header, parent, false)
                return HeaderViewHolder(view)
            }
        }

        fun bind(title: String) {
            itemView.findViewById<TextView>(R.id.textTitle).text = title
        }
    }

    class TrainingViewHolder(
        view: View,
        private val listener: TrainingAdapterListener,
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: TrainingAdapterListener): TrainingViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_training, parent, false)
                return TrainingViewHolder(view, listener)
            }
        }

        /**
         * Set on every bind and read by the click listener, so a recycled holder reports the
         * training it shows now. A click before the first bind would throw because the property is
         * uninitialized.
         */
        private lateinit var trainingWrapper: TrainingWrapper

        /**
         * The listener is attached once per holder rather than on each bind, relying on
         * trainingWrapper being kept current.
         */
        init {
            itemView.setOnClickListener {
                listener.onTrainingClicked(trainingWrapper.training)
            }
        }

        fun bind(trainingWrapper: TrainingWrapper) {
            this.trainingWrapper = trainingWrapper
            val training = trainingWrapper.training
            val intensityLevel = training.intensityLevel
            // Both visibility and number colour are set in either state, so a recycled row never
            // keeps the previous item's highlight.
            itemView.findViewById<View>(R.id.viewSelected).isVisible = trainingWrapper.isActive
            itemView.findViewById<TextView>(R.id.textNumber).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (trainingWrapper.isActive) R.color.text_white else R.color.text_blue
                )
            )
            itemView.findViewById<TextView>(R.id.textNumber).text = training.formattedNumber
            // Joins the formatted limit and the intensity title with a bullet separator.
            itemView.findViewById<TextView>(R.id.textDescription).text = listOf(
                training.getFormattedLimit(),
                itemView.context.getString(intensityLevel.titleRes)
            ).joinToString(" \u2022 ")
            // Completed trainings show a check icon with the tint removed, since a recycled view
            // may still carry the intensity tint set in the other branch.
            if (training.isCompletedOnce) {
                itemView.findViewById<ImageView>(R.id.imageIndicator)
                    .setImageResource(R.drawable.ic_check_circle)
                itemView.findViewById<ImageView>(R.id.imageIndicator).clearColorFilter()
            } else {
                itemView.findViewById<ImageView>(R.id.imageIndicator)
                    .setImageResource(intensityLevel.iconRes)
                itemView.findViewById<ImageView>(R.id.imageIndicator)
                    .setColorFilter(ContextCompat.getColor(itemView.context, intensityLevel.colorRes))
            }
            // Passes one weight per segment, in segment order.
            itemView.findViewById<SegmentsView>(R.id.viewSegments).setSegmentWeights(
                training.segments.map(Segment::intensityWeight)
            )
        }
    }
}
