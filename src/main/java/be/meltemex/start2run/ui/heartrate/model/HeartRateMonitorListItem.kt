package be.meltemex.start2run.ui.heartrate.model

import be.meltemex.start2run.model.HeartRateMonitorDevice

/**
 * A heart rate monitor row with its connection state. The view model builds it with connecting/
 * connected, the adapter reads isConnecting/isConnected.
 */
data class HeartRateMonitorListItem(
    val heartRateMonitorDevice: HeartRateMonitorDevice,
    val connecting: Boolean,
    val connected: Boolean
) {
    val isConnecting: Boolean
        get() = connecting

    val isConnected: Boolean
        get() = connected
}
