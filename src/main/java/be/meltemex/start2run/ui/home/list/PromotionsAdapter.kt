/*
 * Shows promotion items in a RecyclerView as cards with a banner, partner, title and a get-code
 * button. onCreateViewHolder builds the only holder type, and the bind override passes each item
 * to that holder's bind. The holder keeps the item, so both the button and a tap on the card
 * report it to the same listener callback.
 */
package be.meltemex.start2run.ui.home.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.api.model.PromotionItem
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.utils.LanguageUtil
import be.meltemex.start2run.utils.ResourceProvider
import be.nextapps.core.ui.list.BaseAdapter
import kotlinx.android.synthetic.main.list_item_promotion.view.*

class PromotionsAdapter(private val listener: PromotionsAdapterListener) : BaseAdapter() {

    companion object {
        /**
         * The only view type onCreateViewHolder accepts; any other value throws
         * IllegalStateException.
         */
        const val VIEW_TYPE_PROMOTION = 1
    }

    interface PromotionsAdapterListener {
        fun onGetCodeClicked(promotionItem: PromotionItem)
    }

    class PromotionViewHolder(view: View, private val listener: PromotionsAdapterListener)
        : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: PromotionsAdapterListener): PromotionViewHolder {
                val view: View = LayoutInflater.from(parent.context).inflate(
                        R.layout.list_item_promotion,
                        parent,
                        false
                )
                return PromotionViewHolder(view, listener)
            }
        }

        /**
         * Set by bind. A click before the first bind would throw
         * UninitializedPropertyAccessException, because the click handlers read this field.
         */
        private lateinit var promotionItem: PromotionItem

        /**
         * The handlers are attached once per holder and read the field at click time, so they
         * report whichever item was bound last.
         */
        init {
            itemView.buttonGetCode.setOnClickListener {
                listener.onGetCodeClicked(promotionItem)
            }
            itemView.setOnClickListener {
                listener.onGetCodeClicked(promotionItem)
            }
        }

        fun bind(promotionItem: PromotionItem) {
            this.promotionItem = promotionItem

            // The label follows the item's coach language, not the device locale.
            itemView.buttonGetCode.text = ResourceProvider.getLabelGetCodeString(
                    LanguageUtil.getLocaleByLanguageCode(promotionItem.coachLanguage)
            )
            ImageLoader.loadImage(itemView.imageBanner, promotionItem.image?.mediumUrl)
            // A null partner or title becomes an empty string, so a reused view does not keep the
            // previous item's text.
            itemView.textViewPromotionPartner.text = promotionItem.partner ?: ""
            itemView.textViewPromotionTitle.text = promotionItem.title ?: ""
        }
    }

    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        // The item must be a PromotionItem or the cast throws ClassCastException; holders of any
        // other type are left unbound.
        when (holder) {
            is PromotionViewHolder -> holder.bind(item as PromotionItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_PROMOTION -> PromotionViewHolder.create(parent, listener)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }
}
