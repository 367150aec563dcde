/*
 * Shows one promotion as a vertical list of mixed rows: a cover image, a title and subtitle, a
 * promo-code card, a description, disclaimers, headers and numbered instructions.
 * onCreateViewHolder maps each view-type constant to a holder that inflates its own layout, and
 * bind casts the untyped item to the type that holder expects. Only the promo card has state: it
 * shows a scratch animation, a revealed code, a loading spinner or an error, depending on the
 * fields of its list item. The promo card reports copy and card taps to the listener.
 */
package be.meltemex.start2run.ui.memberbenefit.list

import android.animation.Animator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.api.model.PromotionInfo
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.ui.memberbenefit.model.PromotionCodeListItem
import be.meltemex.start2run.ui.memberbenefit.model.PromotionInstructionListItem
import be.meltemex.start2run.utils.LanguageUtil
import be.meltemex.start2run.utils.ResourceProvider
import be.meltemex.start2run.views.CircularProgressView
import be.nextapps.core.ui.list.BaseAdapter
import com.airbnb.lottie.LottieAnimationView

/**
 * The one listener given here is passed to every PromoViewHolder this adapter creates, so all
 * promo rows report to the same host.
 */
class PromotionAdapter(private val listener: PromotionAdapterListener) : BaseAdapter() {

  /**
   * Each constant selects exactly one holder in onCreateViewHolder; any other view type makes
   * onCreateViewHolder throw IllegalStateException.
   */
  companion object {
    const val VIEW_TYPE_COVER = 0
    const val VIEW_TYPE_TITLE = 1
    const val VIEW_TYPE_SUBTITLE = 2
    const val VIEW_TYPE_PROMO = 3
    const val VIEW_TYPE_DESCRIPTION = 4
    const val VIEW_TYPE_DISCLAIMER = 5
    const val VIEW_TYPE_HEADER = 6
    const val VIEW_TYPE_INSTRUCTION = 7
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      VIEW_TYPE_COVER -> CoverViewHolder.create(parent)
      VIEW_TYPE_TITLE -> TitleViewHolder.create(parent)
      VIEW_TYPE_SUBTITLE -> SubtitleViewHolder.create(parent)
      VIEW_TYPE_PROMO -> PromoViewHolder.create(parent, listener)
      VIEW_TYPE_DESCRIPTION -> DescriptionViewHolder.create(parent)
      VIEW_TYPE_DISCLAIMER -> DisclaimerViewHolder.create(parent)
      VIEW_TYPE_HEADER -> HeaderViewHolder.create(parent)
      VIEW_TYPE_INSTRUCTION -> InstructionViewHolder.create(parent)
      else -> throw IllegalStateException("Invalid view type $viewType")
    }
  }

  /**
   * Dispatch goes by holder class, and the item is then cast without a check, so an item of the
   * wrong type for its row throws ClassCastException. A null item also throws, because every cast
   * targets a non-null type.
   */
  override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
    when (holder) {
      is CoverViewHolder -> holder.bind(item as String)
      is TitleViewHolder -> holder.bind(item as String)
      is SubtitleViewHolder -> holder.bind(item as String)
      is PromoViewHolder -> holder.bind(item as PromotionCodeListItem)
      is DescriptionViewHolder -> holder.bind(item as String)
      is DisclaimerViewHolder -> holder.bind(item as PromotionInfo)
      is HeaderViewHolder -> holder.bind(item as String)
      is InstructionViewHolder -> holder.bind(item as PromotionInstructionListItem)
    }
  }

  /**
   * Neither callback carries an argument, so the host must already know which promotion and code
   * the tap refers to.
   */
  interface PromotionAdapterListener {
    fun onCopyCodeClicked()
    fun onPromotionClicked()
  }

  class CoverViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): CoverViewHolder {
        return CoverViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_cover, parent, false)
        )
      }
    }

    fun bind(coverImage: String) {
      // The corner radius is passed as a dimension resource id, not as a pixel value.
      ImageLoader.loadImage(
        view = itemView.findViewById<ImageView>(R.id.imageViewCover),
        url = coverImage,
        transformation = ImageLoader.Transformation.RoundedCorners(R.dimen.corner_radius_medium)
      )
    }
  }

  class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): TitleViewHolder {
        return TitleViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_title, parent, false)
        )
      }
    }

    fun bind(title: String) {
      itemView.findViewById<TextView>(R.id.textViewTitle).text = title
    }
  }

  class SubtitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): SubtitleViewHolder {
        return SubtitleViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_subtitle, parent, false)
        )
      }
    }

    fun bind(subtitle: String) {
      itemView.findViewById<TextView>(R.id.textViewSubTitle).text = subtitle
    }
  }

  /**
   * Two tap targets share one listener: the copy button calls onCopyCodeClicked and any tap on the
   * card calls onPromotionClicked.
   */
  class PromoViewHolder(view: View, private val listener: PromotionAdapterListener) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup, listener: PromotionAdapterListener): PromoViewHolder {
        return PromoViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_promo, parent, false),
          listener
        )
      }
    }

    /**
     * Set by bind and read by the animation-end callback, so that callback always sees the item
     * most recently bound to this recycled view. Reading it before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var listItem: PromotionCodeListItem

    /**
     * The listeners are attached once per holder rather than in bind, so recycling a holder does
     * not stack duplicate listeners on the same views.
     */
    init {
      itemView.findViewById<Button>(R.id.buttonCopy).setOnClickListener { listener.onCopyCodeClicked() }
      itemView.setOnClickListener { listener.onPromotionClicked() }
      itemView.findViewById<LottieAnimationView>(R.id.animationViewScratchableArea).addAnimatorListener(
        object : Animator.AnimatorListener {
          override fun onAnimationRepeat(animation: Animator?) {
          }

          // Show the claiming progress once the scratch animation ends while the code is still loading
          override fun onAnimationEnd(animation: Animator?) {
            // The flag is checked when the animation ends, not when it starts. If a non-loading
            // item was bound in the meantime, the spinner stays hidden.
            if (listItem.isLoading) {
              itemView.findViewById<CircularProgressView>(R.id.progressViewClaiming).visibility =
                View.VISIBLE
            }
          }

          override fun onAnimationCancel(animation: Animator?) {
          }

          override fun onAnimationStart(animation: Animator?) {
          }
        }
      )
    }

    /**
     * The fields map to states as follows. No code and no error: the scratch area is at frame 0,
     * the reveal text shows, and the code and error views are hidden. A code and no error: frame
     * 1, and the code group shows. An error: frame 1, and only the error text shows, even if a
     * code is also set.
     */
    fun bind(listItem: PromotionCodeListItem) {
      this.listItem = listItem
      // Both labels are resolved in the locale from the coach language, not the device language.
      itemView.findViewById<TextView>(R.id.textViewReveal).text =
        ResourceProvider.getRevealCodeString(LanguageUtil.getLocaleByLanguageCode(listItem.coachLanguage))
      itemView.findViewById<Button>(R.id.buttonCopy).text =
        ResourceProvider.getCopyCodeString(LanguageUtil.getLocaleByLanguageCode(listItem.coachLanguage))
      itemView.findViewById<Group>(R.id.groupCodeRevealed).visibility =
        if (listItem.promotionCode != null && listItem.errorMessage == null) {
          View.VISIBLE
        } else {
          View.GONE
        }
      itemView.findViewById<TextView>(R.id.textViewCodeNoLongerAvailable).visibility =
        if (listItem.errorMessage == null) {
          View.GONE
        } else {
          View.VISIBLE
        }
      // Setting progress directly jumps the animation to its first or last frame without playing
      // it.
      if (listItem.promotionCode == null && listItem.errorMessage == null) {
        itemView.findViewById<LottieAnimationView>(R.id.animationViewScratchableArea).progress = 0f
        itemView.findViewById<TextView>(R.id.textViewReveal).visibility = View.VISIBLE
      } else {
        itemView.findViewById<LottieAnimationView>(R.id.animationViewScratchableArea).progress = 1f
        itemView.findViewById<TextView>(R.id.textViewReveal).visibility = View.GONE
      }
      // With a code or an error, progress is already 1, so playing starts from the end. Otherwise
      // the scratch plays and the spinner appears only after it ends. When not loading, the
      // spinner is hidden explicitly, which also clears a spinner left over from an earlier item
      // in this holder.
      if (listItem.isLoading) {
        itemView.findViewById<LottieAnimationView>(R.id.animationViewScratchableArea).playAnimation()
      } else {
        itemView.findViewById<CircularProgressView>(R.id.progressViewClaiming).visibility =
          View.GONE
      }
      // The fallback text is written even when errorMessage is null, but the view is then GONE, so
      // it is only seen if that visibility logic changes.
      itemView.findViewById<TextView>(R.id.textViewCodeNoLongerAvailable).text = listItem.errorMessage
        ?: itemView.context.getString(R.string.general_error_title)
      // An empty string clears any code left from a previously bound item.
      itemView.findViewById<TextView>(R.id.textViewCode).text = listItem.promotionCode?.code ?: ""
    }
  }

  class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): DescriptionViewHolder {
        return DescriptionViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_description, parent, false)
        )
      }
    }

    fun bind(description: String) {
      itemView.findViewById<TextView>(R.id.textViewDescription).text = description
    }
  }

  class DisclaimerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): DisclaimerViewHolder {
        return DisclaimerViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_disclaimer, parent, false)
        )
      }
    }

    /**
     * Only the text field of PromotionInfo is shown.
     */
    fun bind(promotionInfo: PromotionInfo) {
      itemView.findViewById<TextView>(R.id.textViewDisclaimer).text = promotionInfo.text
    }
  }

  class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): HeaderViewHolder {
        return HeaderViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_header, parent, false)
        )
      }
    }

    fun bind(title: String) {
      itemView.findViewById<TextView>(R.id.textViewHeader).text = title
    }
  }

  class InstructionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
      fun create(parent: ViewGroup): InstructionViewHolder {
        return InstructionViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_promotion_instruction, parent, false)
        )
      }
    }

    fun bind(listItem: PromotionInstructionListItem) {
      // The sequence number gets a trailing period, so sequence 3 shows as "3.".
      itemView.findViewById<TextView>(R.id.textViewSequence).text = "${listItem.sequence}."
      // The instruction layout reuses the id textViewDisclaimer for its body text.
      itemView.findViewById<TextView>(R.id.textViewDisclaimer).text = listItem.promotionInfo.text
    }
  }

}
