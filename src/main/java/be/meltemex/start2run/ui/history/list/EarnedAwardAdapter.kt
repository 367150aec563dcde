/*
 * Shows earned awards in a RecyclerView as medal images and reports taps to a listener given at
 * construction. bind receives a holder and an untyped item, which it casts to EarnedAward for
 * EarnedAwardViewHolder. Each holder keeps the award last bound to it, so its one click listener,
 * set in init, reports the award shown after recycling.
 */
package be.meltemex.start2run.ui.history.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.EarnedAward
import be.nextapps.core.ui.list.BaseAdapter

class EarnedAwardAdapter(
    private val listener: EarnedAwardAdapterListener
) : BaseAdapter() {

    companion object {

        const val VIEW_TYPE_EARNED_AWARD = 0
    }

    interface EarnedAwardAdapterListener {

        fun onEarnedAwardClicked(earnedAward: EarnedAward)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than VIEW_TYPE_EARNED_AWARD fails with IllegalStateException.
        return when (viewType) {
            VIEW_TYPE_EARNED_AWARD -> EarnedAwardViewHolder.create(parent, listener)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }

    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        // Holders of other types are ignored, and an item that is not an EarnedAward throws
        // ClassCastException at the cast.
        when (holder) {
            is EarnedAwardViewHolder -> holder.bind(item as EarnedAward)
        }
    }

    class EarnedAwardViewHolder(
        view: View,
        private val listener: EarnedAwardAdapterListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set by bind; a click before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var earnedAward: EarnedAward

        init {
            itemView.setOnClickListener { listener.onEarnedAwardClicked(earnedAward) }
        }

        fun bind(earnedAward: EarnedAward) {
            this.earnedAward = earnedAward
            // The URL is null when the award or its image is missing, and ImageLoader decides what
            // is shown then.
            ImageLoader.loadImage(itemView.findViewById(R.id.imageMedal), earnedAward.award?.image?.mediumUrl)
        }

        companion object {

            fun create(parent: ViewGroup, listener: EarnedAwardAdapterListener): EarnedAwardViewHolder {
                return EarnedAwardViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_earned_award_large, parent, false),
                    listener
                )
            }
        }
    }
}
