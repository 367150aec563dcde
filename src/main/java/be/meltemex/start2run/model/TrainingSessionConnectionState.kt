package be.meltemex.start2run.model

import be.meltemex.start2run.service.model.gps.GPSStatus
import be.meltemex.start2run.utils.BluetoothDeviceHelper

/**
 * What a running session is connected to: the GPS signal, nothing (indoor), or a treadmill.
 */
sealed class TrainingSessionConnectionState {
    data class Gps(val gpsStatus: GPSStatus) : TrainingSessionConnectionState()
    object Indoor : TrainingSessionConnectionState()
    data class Treadmill(val connectionState: BluetoothDeviceHelper.ConnectionState) : TrainingSessionConnectionState()
}
