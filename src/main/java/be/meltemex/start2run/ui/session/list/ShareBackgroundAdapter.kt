/*
 * Shows a horizontal choice of share backgrounds: a camera tile plus one tile per background, each
 * built by the holder that matches its view type. Clicks go straight to the listener, the camera
 * tile with no data and a background tile with the background it last showed. Only background
 * holders receive item data, and list changes are compared with ShareBackgroundDiffCallback.
 */
package be.meltemex.start2run.ui.session.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.ui.session.list.utils.ShareBackgroundDiffCallback
import be.meltemex.start2run.ui.session.model.ShareBackground
import be.meltemex.start2run.ui.session.model.ShareBackgroundListItem
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem
import com.google.android.material.card.MaterialCardView

class ShareBackgroundAdapter(private val listener: ShareBackgroundAdapterListener) : BaseAdapter() {

    companion object {
        const val VIEW_TYPE_CAMERA = 1
        const val VIEW_TYPE_BACKGROUND = 2
    }

    interface ShareBackgroundAdapterListener {
        fun onCameraClicked()
        fun onBackgroundSelected(background: ShareBackground)
    }

    /**
     * Maps the adapter's view-type constants to holders; any other number fails fast with
     * IllegalStateException from error().
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_CAMERA -> CameraViewHolder.create(parent, listener)
            VIEW_TYPE_BACKGROUND -> BackgroundViewHolder.create(parent, listener)
            else -> error("Invalid view type $viewType")
        }

    /**
     * The camera tile shows no item data, so only background holders are bound; the cast throws
     * ClassCastException if a background holder is paired with another item type.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is BackgroundViewHolder -> holder.bind(item as ShareBackgroundListItem)
        }
    }

    override fun getDiffCallback(
        oldData: List<ListItem>,
        newData: List<ListItem>
    ): DiffUtil.Callback = ShareBackgroundDiffCallback(oldData, newData)

    class CameraViewHolder(view: View, private val listener: ShareBackgroundAdapterListener)
        : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: ShareBackgroundAdapterListener): CameraViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_share_camera, parent, false)
                return CameraViewHolder(view, listener)
            }
        }

        // The click listener is set once when the holder is created, so recycling the holder never
        // stacks listeners.
        init {
            itemView.setOnClickListener { listener.onCameraClicked() }
        }

    }

    class BackgroundViewHolder(view: View, private val listener: ShareBackgroundAdapterListener)
        : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: ShareBackgroundAdapterListener): BackgroundViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_share_background, parent, false)
                return BackgroundViewHolder(view, listener)
            }
        }

        /**
         * Set on every bind; a click before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var background: ShareBackground

        init {
            // Reads the field at click time, so a recycled holder reports the background it shows
            // now, not the first one it was given.
            itemView.setOnClickListener { listener.onBackgroundSelected(background) }
        }

        fun bind(listItem: ShareBackgroundListItem) {
            background = listItem.background
            // The selection is shown only by the card's border colour, chosen from two colour
            // resources by the selected flag.
            itemView.findViewById<MaterialCardView>(R.id.cardViewBackground).strokeColor = ContextCompat.getColor(
                itemView.context,
                if (listItem.selected) R.color.share_background_item_border_selected else R.color.share_background_item_border_default
            )
            // Loads the background's image with cropping so it fills the image view.
            ImageLoader.loadImage(
                itemView.findViewById<ImageView>(R.id.imageViewBackground),
                listItem.background.imageUrl,
                transformation = ImageLoader.Transformation.Crop
            )
        }

    }

}
