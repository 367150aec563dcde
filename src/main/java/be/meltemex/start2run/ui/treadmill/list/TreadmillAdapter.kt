/*
 * Drives a RecyclerView that lists treadmill devices together with header, description, status and
 * speed-settings rows. onCreateViewHolder turns each view type constant into a holder, and bind
 * pushes item data into the holders that show data. TreadmillDiffCallback compares old and new
 * lists using the same constants. All taps leave through one TreadmillClickListener, which is
 * passed to every holder that reacts to input.
 */
package be.meltemex.start2run.ui.treadmill.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.ui.general.list.BluetoothDevicesHeaderViewHolder
import be.meltemex.start2run.ui.general.list.DescriptionViewHolder
import be.meltemex.start2run.ui.general.list.NoBluetoothViewHolder
import be.meltemex.start2run.ui.general.list.NoPermissionViewHolder
import be.meltemex.start2run.ui.general.list.NotFoundViewHolder
import be.meltemex.start2run.ui.general.model.BluetoothDevicesHeaderListItem
import be.meltemex.start2run.ui.treadmill.model.TreadmillListItem
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem

class TreadmillAdapter(private val listener: TreadmillClickListener) : BaseAdapter() {
    override fun getDiffCallback(oldData: List<ListItem>, newData: List<ListItem>): DiffUtil.Callback {
        return TreadmillDiffCallback(oldData, newData)
    }

    /**
     * Any view type outside the seven constants throws, so a new row type needs a case here and in
     * TreadmillDiffCallback.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            TYPE_HEADER -> {
                viewHolder = BluetoothDevicesHeaderViewHolder.create(parent)
            }

            TYPE_DESCRIPTION -> {
                viewHolder = DescriptionViewHolder.create(parent)
            }

            TYPE_TREADMILL -> {
                viewHolder = TreadmillViewHolder.create(parent, listener)
            }

            TYPE_NOT_FOUND -> {
                viewHolder = NotFoundViewHolder.create(parent, listener)
            }

            TYPE_NO_PERMISSION -> {
                viewHolder = NoPermissionViewHolder.create(parent, listener)
            }

            TYPE_NO_BLUETOOTH -> {
                viewHolder = NoBluetoothViewHolder.create(parent, listener)
            }

            TYPE_SPEED_SETTINGS -> {
                viewHolder = SpeedSettingsViewHolder.create(parent, listener)
            }

            else -> {
                throw IllegalStateException("Invalid view type $viewType")
            }
        }

        return viewHolder
    }

    /**
     * Only description, header and treadmill holders receive data, and other holders are skipped.
     * Each cast throws ClassCastException if the item does not fit its holder, for example a
     * description row whose data is not a String.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is DescriptionViewHolder -> {
                holder.bind(item as String)
            }

            is BluetoothDevicesHeaderViewHolder -> {
                holder.bind(item as BluetoothDevicesHeaderListItem)
            }

            is TreadmillViewHolder -> {
                holder.bind(item as TreadmillListItem)
            }
        }
    }

    /**
     * Joins the three status-row click interfaces with the treadmill and speed-settings callbacks,
     * so one object serves every holder.
     */
    interface TreadmillClickListener : NotFoundViewHolder.OnItemClickListener,
        NoPermissionViewHolder.OnItemClickListener,
        NoBluetoothViewHolder.OnItemClickListener {
        fun onTreadmillSelected(item: TreadmillListItem)
        fun onSpeedSettingsClicked()
    }

    class TreadmillViewHolder(
        view: View,
        private val listener: TreadmillClickListener
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Set only by bind, so a checked change before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var treadmillListItem: TreadmillListItem

        init {
            itemView.findViewById<RadioButton>(R.id.radioButtonTreadmill).also {
                // Fires for user taps and also for the isChecked assignment in bind, and comparing
                // with isSelected filters out the second case. For example, if the item is bound
                // with isSelected false and the user taps, isChecked becomes true, the values
                // differ, and onTreadmillSelected is called.
                it.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked != treadmillListItem.isSelected)
                        listener.onTreadmillSelected(treadmillListItem)
                }
            }

            // A tap anywhere on the row goes through the radio button's checked-change path.
            // RadioButton.toggle only checks an unchecked button, so tapping a row that is already
            // selected does nothing.
            itemView.setOnClickListener {
                itemView.findViewById<RadioButton>(R.id.radioButtonTreadmill).toggle()
            }
        }

        /**
         * Stores the item before setting isChecked, so the listener compares against this item and
         * not the one this recycled holder showed before.
         */
        fun bind(listItem: TreadmillListItem) {
            treadmillListItem = listItem

            itemView.findViewById<TextView>(R.id.textViewTreadmill).also {
                it.text = listItem.device.name
            }

            itemView.findViewById<RadioButton>(R.id.radioButtonTreadmill).also {
                it.isChecked = listItem.isSelected
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: TreadmillClickListener): TreadmillViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_treadmill, parent, false)
                return TreadmillViewHolder(view, listener)
            }
        }
    }

    class SpeedSettingsViewHolder(
        view: View,
        private val listener: TreadmillClickListener
    ) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                listener.onSpeedSettingsClicked()
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: TreadmillClickListener): SpeedSettingsViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_treadmill_speed_settings, parent, false)
                return SpeedSettingsViewHolder(view, listener)
            }
        }
    }

    /**
     * Values must stay distinct because onCreateViewHolder and TreadmillDiffCallback both switch
     * on them.
     */
    companion object {
        const val TYPE_HEADER = 2
        const val TYPE_DESCRIPTION = 1
        const val TYPE_TREADMILL = 3
        const val TYPE_NOT_FOUND = 4
        const val TYPE_NO_PERMISSION = 5
        const val TYPE_NO_BLUETOOTH = 6
        const val TYPE_SPEED_SETTINGS = 7
    }
}
