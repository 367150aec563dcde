/*
 * Builds the heart rate monitor list from six row kinds: a description text, a devices header, one
 * row per monitor, and three status rows for no results, missing permission and Bluetooth off.
 * Each view type constant selects its view holder in onCreateViewHolder and its identity rule in
 * HeartRateMonitorDiffCallback. A full bind sets a monitor row's name and connection state. Diff
 * payloads rebind monitor rows in place and are declined for the other rows. Every click is routed
 * to the one HeartRateMonitorClickListener passed in.
 */
package be.meltemex.start2run.ui.heartrate.list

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
import be.meltemex.start2run.ui.heartrate.model.HeartRateMonitorListItem
import be.meltemex.start2run.views.CircularProgressView
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem

class HeartRateMonitorsAdapter(private val listener: HeartRateMonitorClickListener) : BaseAdapter() {

    /**
     * These values are shared with HeartRateMonitorDiffCallback, so a new type needs a branch
     * there and in onCreateViewHolder, where an unknown value throws.
     */
    companion object {
        const val TYPE_DESCRIPTION = 1
        const val TYPE_HEADER = 2
        const val TYPE_HEART_RATE_MONITOR = 3
        const val TYPE_NOT_FOUND = 4
        const val TYPE_NO_PERMISSION = 5
        const val TYPE_NO_BLUETOOTH = 6
    }

    override fun getDiffCallback(oldData: List<ListItem>, newData: List<ListItem>): DiffUtil.Callback = HeartRateMonitorDiffCallback(oldData, newData)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_DESCRIPTION -> {
                DescriptionViewHolder.create(parent)
            }
            TYPE_HEADER -> {
                BluetoothDevicesHeaderViewHolder.create(parent)
            }
            TYPE_NOT_FOUND -> {
                NotFoundViewHolder.create(parent, listener)
            }
            TYPE_NO_PERMISSION -> {
                NoPermissionViewHolder.create(parent, listener)
            }
            TYPE_NO_BLUETOOTH -> {
                NoBluetoothViewHolder.create(parent, listener)
            }
            TYPE_HEART_RATE_MONITOR -> {
                HeartRateMonitorViewHolder.create(parent, listener)
            }
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }

    /**
     * Status rows have no branch here, so their views stay as created. A cast fails if an item
     * does not match its holder's type.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        if (holder is HeartRateMonitorViewHolder) {
            holder.bind(item as HeartRateMonitorListItem)
        } else if (holder is DescriptionViewHolder) {
            holder.bind(item as String)
        } else if (holder is BluetoothDevicesHeaderViewHolder) {
            holder.bind(item as BluetoothDevicesHeaderListItem)
        }
    }

    /**
     * Only monitor rows consume the payload, which is the new item from
     * HeartRateMonitorDiffCallback.getChangePayload. False is returned for every other holder.
     */
    override fun bindDiff(holder: RecyclerView.ViewHolder, diffPayload: Any): Boolean {
        return if (holder is HeartRateMonitorViewHolder) {
            holder.bindDiff(diffPayload as HeartRateMonitorListItem)
            true
        } else {
            false
        }
    }

    class HeartRateMonitorViewHolder(view: View, private val listener: HeartRateMonitorClickListener) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(parent: ViewGroup, listener: HeartRateMonitorClickListener): HeartRateMonitorViewHolder {
                return HeartRateMonitorViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_heart_rate_monitor,
                        parent, false), listener)
            }
        }

        /**
         * Holds the item last bound, so that the click handler set in init reports the current
         * item rather than the one the holder first showed, since holders are reused.
         */
        private lateinit var heartRateMonitorListItem: HeartRateMonitorListItem

        init {
            itemView.setOnClickListener {
                listener.onHeartRateMonitorSelected(heartRateMonitorListItem)
            }
        }

        fun bind(listItem: HeartRateMonitorListItem) {
            heartRateMonitorListItem = listItem
            itemView.findViewById<TextView>(R.id.textViewHeartRateMonitor).text = heartRateMonitorListItem.heartRateMonitorDevice.name
            updateHeartRateMonitorData()
        }

        /**
         * Refreshes the device name text and the connection state.
         */
        fun bindDiff(data: HeartRateMonitorListItem) {
            heartRateMonitorListItem = data
            itemView.findViewById<TextView>(R.id.textViewHeartRateMonitor).text = heartRateMonitorListItem.heartRateMonitorDevice.name
            updateHeartRateMonitorData()
        }

        /**
         * While connecting, the progress view replaces the radio button. Otherwise the radio
         * button shows, checked when isConnected is true. For example, isConnecting true hides the
         * button and shows the progress view whatever isConnected is.
         */
        private fun updateHeartRateMonitorData() {
            itemView.findViewById<RadioButton>(R.id.radioButtonHeartRateDevice).visibility = if (heartRateMonitorListItem.isConnecting) View.GONE else View.VISIBLE
            itemView.findViewById<RadioButton>(R.id.radioButtonHeartRateDevice).isChecked = heartRateMonitorListItem.isConnected
            itemView.findViewById<CircularProgressView>(R.id.progressViewConnecting).visibility = if (heartRateMonitorListItem.isConnecting) View.VISIBLE else View.GONE
        }
    }

    /**
     * One object serves monitor selection and the three status rows' click callbacks, so the
     * adapter passes the same listener to every holder that takes one.
     */
    interface HeartRateMonitorClickListener : NotFoundViewHolder.OnItemClickListener, NoPermissionViewHolder.OnItemClickListener,
        NoBluetoothViewHolder.OnItemClickListener {

        fun onHeartRateMonitorSelected(heartRateMonitorListItem: HeartRateMonitorListItem)
    }
}
