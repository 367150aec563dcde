/*
 * Drives a training detail list of six row kinds: a scheme and training selection card, info text,
 * section headers, workout segments, an empty placeholder and a no-subscription prompt.
 * onCreateViewHolder maps each view type constant to a holder that inflates its own layout. bind
 * then casts the item for the four holders that display data, while the empty and no-subscription
 * rows show only their layout. The selection and no-subscription holders forward taps to the
 * DetailClickListener given to the adapter, and they wire these taps once at creation rather than
 * on every bind. Segment rows take a single color from the segment's intensity level and paint
 * their icon, line, duration and label with it.
 */
package be.meltemex.start2run.ui.trainings.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.ui.trainings.model.SegmentWrapper
import be.meltemex.start2run.ui.trainings.model.TrainingDetailSelectionListItem
import be.meltemex.start2run.utils.DateTimeUtil
import be.nextapps.core.ui.list.BaseAdapter

class SegmentAdapter(private val listener: DetailClickListener) : BaseAdapter() {

    /**
     * Constants run from 1 to 6; any other value reaches the error branch in onCreateViewHolder.
     */
    companion object {
        const val VIEW_TYPE_SELECTION = 1
        const val VIEW_TYPE_INFO = 2
        const val VIEW_TYPE_HEADER = 3
        const val VIEW_TYPE_SEGMENT = 4
        const val VIEW_TYPE_EMPTY = 5
        const val VIEW_TYPE_NO_SUBSCRIPTION = 6
    }

    /**
     * The callbacks carry no arguments, so the receiver must already know which scheme or training
     * is shown. The first two come from the selection card and the third from the no-subscription
     * button.
     */
    interface DetailClickListener {
        fun onSchemeClicked()
        fun onTrainingClicked()
        fun onShowSubscriptionsClicked()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_SELECTION -> SelectionViewHolder.create(parent, listener)
            VIEW_TYPE_INFO -> DescriptionViewHolder.create(parent)
            VIEW_TYPE_HEADER -> HeaderViewHolder.create(parent)
            VIEW_TYPE_SEGMENT -> SegmentViewHolder.create(parent)
            VIEW_TYPE_EMPTY -> EmptyViewHolder.create(parent)
            VIEW_TYPE_NO_SUBSCRIPTION -> NoSubscriptionViewHolder.create(parent, listener)
            else -> error("Invalid view type $viewType")
        }
    }

    /**
     * Empty and no-subscription holders match no branch, so their item is ignored; any other
     * mismatch between item and holder throws ClassCastException.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is SelectionViewHolder -> holder.bind(item as TrainingDetailSelectionListItem)
            is DescriptionViewHolder -> holder.bind(item as String)
            is HeaderViewHolder -> holder.bind(item as String)
            is SegmentViewHolder -> holder.bind(item as SegmentWrapper)
        }
    }

    class SelectionViewHolder(
            view: View,
            private val listener: DetailClickListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Click handlers are attached once per holder; bind then toggles isEnabled on the training
         * area to control whether it responds.
         */
        init {
            // Clips the card's children to the view's outline, such as the shape of its
            // background.
            itemView.clipToOutline = true

            itemView.findViewById<View>(R.id.viewSchemeClickableArea).setOnClickListener {
                listener.onSchemeClicked()
            }
            itemView.findViewById<View>(R.id.viewTrainingClickableArea).setOnClickListener {
                listener.onTrainingClicked()
            }
        }

        fun bind(listItem: TrainingDetailSelectionListItem) {
            // With no scheme chosen, the training area is disabled so it cannot fire
            // onTrainingClicked. The scheme area stays enabled so a scheme can still be picked.
            if(listItem.schemeName == null) {
                itemView.findViewById<TextView>(R.id.textViewSchemeName).text =
                    itemView.context.getString(R.string.trainingDetail_labelSelectScheme)
                itemView.findViewById<TextView>(R.id.textViewTrainingName).text = "-"
                itemView.findViewById<TextView>(R.id.textViewTrainingName).setTextColor(ContextCompat.getColor(itemView.context, R.color.text_gray))

                itemView.findViewById<ImageView>(R.id.imageViewChevronTraining).visibility = View.GONE

                itemView.findViewById<View>(R.id.viewTrainingClickableArea).isEnabled = false
            } else {
                itemView.findViewById<TextView>(R.id.textViewSchemeName).text = listItem.schemeName
                itemView.findViewById<TextView>(R.id.textViewTrainingName).text = listItem.trainingName
                itemView.findViewById<TextView>(R.id.textViewTrainingName).setTextColor(ContextCompat.getColor(itemView.context, R.color.text_blue))

                itemView.findViewById<ImageView>(R.id.imageViewChevronTraining).visibility = View.VISIBLE

                itemView.findViewById<View>(R.id.viewTrainingClickableArea).isEnabled = true
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: DetailClickListener): SelectionViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_training_detail_selection, parent, false)

                return SelectionViewHolder(view, listener)
            }
        }

    }

    class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(description: String) {
            itemView.findViewById<TextView>(R.id.textDescription).text = description
        }

        companion object {
            fun create(parent: ViewGroup): DescriptionViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_training_detail_info, parent, false)
                return DescriptionViewHolder(view)
            }
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(title: String) {
            itemView.findViewById<TextView>(R.id.textTitle).text = title
        }

        companion object {
            fun create(parent: ViewGroup): HeaderViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_training_detail_header, parent, false)
                return HeaderViewHolder(view)
            }
        }
    }

    class SegmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(segmentWrapper: SegmentWrapper) {
            val segment = segmentWrapper.segment

            // Resolved once and applied to the indicator icon, the line, the duration text and the
            // intensity text.
            val color = ContextCompat.getColor(itemView.context, segment.intensityLevel.colorRes)

            itemView.findViewById<ImageView>(R.id.imageIndicator).setImageResource(segment.intensityLevel.iconResVertival)
            itemView.findViewById<ImageView>(R.id.imageIndicator).setColorFilter(color)

            // The modified params object is assigned back because setLayoutParams requests a new
            // layout, so the new height takes effect on a recycled row. The height from the
            // wrapper is used as a raw pixel value.
            itemView.findViewById<ImageView>(R.id.imageLineIndicator).layoutParams =
                itemView.findViewById<ImageView>(R.id.imageLineIndicator).layoutParams.apply {
                    height = segmentWrapper.lineIndicatorHeight
                }
            itemView.findViewById<ImageView>(R.id.imageLineIndicator).setColorFilter(color)

            // Only LimitType.DISTANCE is formatted as a distance; every other limit type is
            // formatted as a time.
            itemView.findViewById<TextView>(R.id.textDuration).text = if(segment.limitType == LimitType.DISTANCE)
                segment.limit.formatDistance() else DateTimeUtil.formatSegmentTotalTime(segment.limit)
            itemView.findViewById<TextView>(R.id.textDuration).setTextColor(color)

            itemView.findViewById<TextView>(R.id.textIntensity).text = itemView.context.getString(segment.intensityLevel.titleRes)
            itemView.findViewById<TextView>(R.id.textIntensity).setTextColor(color)
        }

        companion object {
            fun create(parent: ViewGroup): SegmentViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_segment, parent, false)
                return SegmentViewHolder(view)
            }
        }
    }

    /**
     * Has no bind method, since the row's content comes entirely from its layout.
     */
    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): EmptyViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_training_detail_empty, parent, false)
                return EmptyViewHolder(view)
            }
        }
    }

    class NoSubscriptionViewHolder(
        view: View,
        private val listener: DetailClickListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * The button is wired once at creation; this row has no data to bind.
         */
        init {
            itemView.findViewById<Button>(R.id.buttonShowSubscriptions).setOnClickListener {
                listener.onShowSubscriptionsClicked()
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: DetailClickListener): NoSubscriptionViewHolder {
                val context = parent.context
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_training_detail_no_subscription, parent, false)
                return NoSubscriptionViewHolder(view, listener)
            }
        }
    }
}
