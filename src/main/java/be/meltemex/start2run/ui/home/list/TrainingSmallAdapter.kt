/*
 * Builds the cells of a list of trainings, each sized so five fit across the parent, plus
 * invisible spacing cells of the same size. onCreateViewHolder picks a holder by view type. Both
 * holders inflate one layout, and the shared base init sets their width from the parent, either at
 * once or after the parent's next layout. Only training holders are bound: bind turns a
 * TrainingSmallListItem's selected state and training into the background, text colors and icon.
 * Clicks go to the TrainingClickListener given to the adapter.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.home.model.TrainingSmallListItem
import be.nextapps.core.ui.list.BaseAdapter
import kotlinx.android.synthetic.main.list_item_training_small.view.*

class TrainingSmallAdapter(private val listener: TrainingClickListener) : BaseAdapter() {

    // Any other view type makes onCreateViewHolder throw IllegalStateException.
    companion object {
        const val TYPE_TRAINING = 1
        const val TYPE_SPACING = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TRAINING -> TrainingViewHolder.create(parent, listener)
            TYPE_SPACING -> SpacingViewHolder.create(parent)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }

    // Spacing holders show nothing, so only training holders are bound, and their item is cast to
    // TrainingSmallListItem.
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        if (holder is TrainingViewHolder) {
            holder.bind(item as TrainingSmallListItem)
        }
    }

    abstract class ItemViewHolder(
        view: View,
        parent: View
    ) : RecyclerView.ViewHolder(view) {

        companion object {
            private const val VISIBLE_ITEM_COUNT = 5

            fun createView(parent: ViewGroup): View {
                return LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_training_small, parent, false)
            }

            // Sizes the child so that VISIBLE_ITEM_COUNT items fit in the parent, spacing included
            internal fun updateChildWidth(parentWidth: Int, parent: View, child: View) {
                val padding = parent.paddingStart + parent.paddingEnd
                val margin =
                    parent.context.resources.getDimensionPixelSize(R.dimen.spacing_small) * (VISIBLE_ITEM_COUNT - 1)
                // For example, with a parentWidth of 1080, paddings of 32 each and a spacing_small
                // of 16: padding is 64, margin is 16 * 4 = 64, and w = 952 / 5 = 190, because
                // integer division truncates.
                val w = (parentWidth - padding - margin) / VISIBLE_ITEM_COUNT
                val layoutParams = child.layoutParams
                layoutParams.width = w
                child.layoutParams = layoutParams
            }
        }

        /**
         * The parent's width is used right away if it is known. If the parent is not laid out yet,
         * or a layout is pending, the width is applied after the next layout. Otherwise the parent
         * is laid out with zero width, and the width is computed from 0.
         */
        init {
            if (parent.width > 0) {
                updateChildWidth(parent.width, parent, itemView)
            } else if (!ViewCompat.isLaidOut(parent) || parent.isLayoutRequested) {
                parent.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so it runs only once and later
                        // layouts do not resize this child again.
                        view.removeOnLayoutChangeListener(this)
                        updateChildWidth(parent.width, parent, itemView)
                    }
                })
            } else {
                updateChildWidth(parent.width, parent, itemView)
            }
        }
    }

    class TrainingViewHolder(
        view: View,
        parent: View,
        private val listener: TrainingClickListener
    ) : ItemViewHolder(view, parent) {

        /**
         * This is set only in bind, and the click listener reads it, so bind must run before any
         * click.
         */
        private lateinit var training: Training

        companion object {
            fun create(parent: ViewGroup, listener: TrainingClickListener): TrainingViewHolder {
                return TrainingViewHolder(createView(parent), parent, listener)
            }
        }

        init {
            // The listener is set once per holder but reads the training field at click time, so a
            // recycled holder reports the training it currently shows.
            itemView.setOnClickListener { listener.onTrainingClicked(training) }
        }

        fun bind(listItem: TrainingSmallListItem) {
            training = listItem.training

            itemView.setBackgroundResource(
                if (listItem.isSelected) R.drawable.background_container_line
                else R.drawable.background_container
            )

            itemView.textViewTrainingNumber.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (listItem.isSelected) R.color.home_training_number_selected
                    else R.color.home_training_unselected
                )
            )
            itemView.textViewTrainingNumber.text = training.formattedNumber
            itemView.textViewDuration.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (listItem.isSelected) R.color.home_training_duration_selected
                    else R.color.home_training_unselected
                )
            )
            itemView.textViewDuration.text = training.getFormattedLimit(true)

            // Completed trainings show a check icon with no tint. clearColorFilter is needed
            // because a recycled holder may still carry the tint set in the else branch.
            if (training.isCompletedOnce) {
                itemView.imageViewIntensity.setImageResource(R.drawable.ic_check_circle)
                itemView.imageViewIntensity.clearColorFilter()
            } else {

                val intensityLevel = listItem.training.intensityLevel

                itemView.imageViewIntensity.setImageResource(intensityLevel.iconRes)
                // Only a selected row uses its intensity level's own color; unselected rows get
                // the shared unselected color.
                itemView.imageViewIntensity.setColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        if (listItem.isSelected) intensityLevel.colorRes
                        else R.color.home_training_unselected
                    )
                )
            }
        }
    }

    class SpacingViewHolder(view: View, parent: View) :
        ItemViewHolder(view, parent) {

        companion object {
            fun create(parent: ViewGroup): SpacingViewHolder {
                return SpacingViewHolder(createView(parent), parent)
            }
        }

        init {
            // INVISIBLE rather than GONE keeps the width set by the base class, so a spacing cell
            // takes up one slot of the five.
            itemView.visibility = View.INVISIBLE
        }
    }

    interface TrainingClickListener {
        fun onTrainingClicked(training: Training)
    }
}
