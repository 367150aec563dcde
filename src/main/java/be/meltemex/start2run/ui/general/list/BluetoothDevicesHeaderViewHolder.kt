/*
 * Binds a list header that shows a title and, while a scan is running, a progress indicator.
 * create inflates the row without attaching it, leaving that to the RecyclerView, and bind copies
 * the item's isScanning and title into the views on every rebind.
 */
package be.meltemex.start2run.ui.general.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.meltemex.start2run.R
import be.meltemex.start2run.ui.general.model.BluetoothDevicesHeaderListItem
import be.meltemex.start2run.views.CircularProgressView

class BluetoothDevicesHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(bluetoothDevicesHeaderListItem: BluetoothDevicesHeaderListItem) {
        // GONE rather than INVISIBLE, so the indicator takes no space when no scan is running.
        itemView.findViewById<CircularProgressView>(R.id.progressViewScanning).visibility =
            if (bluetoothDevicesHeaderListItem.isScanning) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.textViewHeader).text =
            bluetoothDevicesHeaderListItem.title
    }

    companion object {
        fun create(parent: ViewGroup): BluetoothDevicesHeaderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_bluetooth_devices_header,
                parent,
                false
            )
            return BluetoothDevicesHeaderViewHolder(view)
        }
    }
}
