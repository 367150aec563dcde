package be.meltemex.start2run.ui.general.model

/**
 * A header row above a list of Bluetooth devices; isScanning shows the scanning indicator.
 */
data class BluetoothDevicesHeaderListItem(val title: String, val isScanning: Boolean = false)
