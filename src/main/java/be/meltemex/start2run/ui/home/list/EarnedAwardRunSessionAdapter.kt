/*
 * Shows the awards earned in a run session as small medal images with no click handling. View type
 * 0 becomes an EarnedAwardViewHolder, which inflates the small award row. Binding passes the
 * earned award's medium image URL to ImageLoader.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.EarnedAward
import be.nextapps.core.ui.list.BaseAdapter

class EarnedAwardRunSessionAdapter : BaseAdapter() {

    companion object {
        const val VIEW_TYPE_EARNED_AWARD = 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // VIEW_TYPE_EARNED_AWARD is the only type accepted; any other value throws
            // IllegalStateException.
            VIEW_TYPE_EARNED_AWARD -> EarnedAwardViewHolder.create(parent)
            else ->
                throw IllegalStateException("Invalid view type $viewType")
        }
    }

    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is EarnedAwardViewHolder -> {
                // A null item or one that is not an EarnedAward fails the cast with
                // ClassCastException.
                holder.bind(item as EarnedAward)
            }
        }
    }

    class EarnedAwardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup): EarnedAwardViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_earned_award_small, parent, false)
                return EarnedAwardViewHolder(view)
            }
        }

        private var earnedAward: EarnedAward? = null

        fun bind(earnedAward: EarnedAward) {
            this.earnedAward = earnedAward
            // Both award and image are nullable, so a missing award or image hands ImageLoader a
            // null URL instead of throwing here.
            ImageLoader.loadImage(itemView.findViewById(R.id.imageMedal), earnedAward.award?.image?.mediumUrl)
        }
    }
}
