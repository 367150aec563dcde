/*
 * Shows awards as a list of large medal images that can be tapped. View type 0 becomes an
 * AwardViewHolder, which inflates its row and keeps the listener. Each bind stores the award and
 * loads its medium image. A tap reports the award most recently bound to that holder.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Award
import be.nextapps.core.ui.list.BaseAdapter

class AwardAdapter(private val listener: AwardAdapterListener) : BaseAdapter() {

    companion object {
        const val VIEW_TYPE_AWARD = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only VIEW_TYPE_AWARD is built; any other view type throws IllegalStateException.
        return when (viewType) {
            VIEW_TYPE_AWARD -> AwardViewHolder.create(parent, listener)
            else ->
                throw IllegalStateException("Invalid view type $viewType")
        }
    }

    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is AwardViewHolder -> {
                // Throws ClassCastException when the item for an award row is null or not an
                // Award; holders of any other class are left untouched.
                holder.bind(item as Award)
            }
        }
    }

    interface AwardAdapterListener {
        fun onAwardClicked(award: Award)
    }

    class AwardViewHolder(view: View, private val listener: AwardAdapterListener) :
        RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: AwardAdapterListener): AwardViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_earned_award_large, parent, false)
                return AwardViewHolder(view, listener)
            }
        }

        /**
         * Written by bind and read by the click listener, so a reused holder reports its newest
         * award; a tap before the first bind would throw UninitializedPropertyAccessException.
         */
        private lateinit var award: Award

        init {
            itemView.setOnClickListener { listener.onAwardClicked(award) }
        }

        fun bind(award: Award) {
            this.award = award
            ImageLoader.loadImage(itemView.findViewById(R.id.imageMedal), award.image.mediumUrl)
        }
    }
}
