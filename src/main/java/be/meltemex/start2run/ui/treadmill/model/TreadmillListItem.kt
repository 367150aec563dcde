package be.meltemex.start2run.ui.treadmill.model

import be.meltemex.start2run.utils.BluetoothScannerHelper

/**
 * Pairs a found treadmill with whether it is the selected entry in the list.
 */
data class TreadmillListItem(val device: BluetoothScannerHelper.BluetoothDevice, val isSelected: Boolean)
