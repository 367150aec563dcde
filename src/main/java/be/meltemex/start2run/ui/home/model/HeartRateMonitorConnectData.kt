package be.meltemex.start2run.ui.home.model

/**
 * The heart rate monitor's connection state as the screens show it.
 */
data class HeartRateMonitorConnectData(val isConnecting: Boolean, val isConnected: Boolean)
