package be.meltemex.start2run.utils

import android.os.Handler
import android.os.Looper
import com.fitshow.bluetooth.BLEDevice

/**
 * Drives one treadmill: connects to it, starts and stops its belt, sets its speed and passes its
 * stats and state on to listeners. One instance per device address, so the treadmill picker and
 * the run session share the connection.
 */
class BluetoothDeviceHelper private constructor() : BLEDevice.Callback {

    companion object {
        // If the treadmill is not (re)connected within this time, the attempt is given up
        private const val CONNECT_TIMEOUT_MILLIS: Long = 30000

        private val instances = mutableMapOf<String, BluetoothDeviceHelper>()

        fun getInstance(address: String): BluetoothDeviceHelper {
            return instances.getOrPut(address) { BluetoothDeviceHelper() }
        }
    }

    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    data class BluetoothDeviceStats(val distance: Float, val speed: Float)

    interface Listener {
        fun onConnectionChanged(state: ConnectionState)
        fun onReconnectionTimeout()
        fun onStatsUpdated(stats: BluetoothDeviceStats)
        fun onDeviceStateChanged(isStopped: Boolean)
    }

    private val listeners = mutableListOf<Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private var device: BLEDevice? = null
    private var reconnectAutomatically = false
    private var isStarted = false
    private var speed = 0f
    private var isStopped: Boolean? = null

    // The treadmill counts its distance from each connection, so the distance run before a
    // reconnection is added to what it reports after it
    private var distanceBeforeReconnect = 0f
    private var lastDistance = 0f

    private val connectTimeout = Runnable {
        device?.disconnect()
        updateConnectionState(ConnectionState.DISCONNECTED)
        listeners.toList().forEach { it.onReconnectionTimeout() }
    }

    var connectionState = ConnectionState.DISCONNECTED
        private set

    val deviceId: String?
        get() = device?.id?.toString()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun setReconnectAutomatically(reconnect: Boolean) {
        reconnectAutomatically = reconnect
    }

    fun connectToDevice(device: BLEDevice) {
        this.device = device
        isStarted = false
        isStopped = null
        distanceBeforeReconnect = 0f
        lastDistance = 0f
        device.setCallback(this)
        connect()
    }

    fun disconnectFromDevice() {
        reconnectAutomatically = false
        handler.removeCallbacks(connectTimeout)
        device?.disconnect()
    }

    fun startDevice() {
        isStarted = true
        device?.start()
    }

    fun stopDevice() {
        isStarted = false
        device?.stop()
    }

    /**
     * @param speed the speed in km/h
     */
    fun setDeviceSpeed(speed: Float) {
        this.speed = speed
        device?.setSpeed(speed)
    }

    private fun connect() {
        updateConnectionState(ConnectionState.CONNECTING)
        handler.removeCallbacks(connectTimeout)
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS)
        device?.connect()
    }

    private fun updateConnectionState(state: ConnectionState) {
        connectionState = state
        listeners.toList().forEach { it.onConnectionChanged(state) }
    }

    override fun didConnectionChange(device: BLEDevice, connected: Boolean) {
        if (connected) {
            handler.removeCallbacks(connectTimeout)
            // After a reconnection the belt continues where it was
            if (isStarted) {
                device.setSpeed(speed)
                device.start()
            }
            updateConnectionState(ConnectionState.CONNECTED)
        } else if (reconnectAutomatically) {
            distanceBeforeReconnect = lastDistance
            connect()
        } else {
            handler.removeCallbacks(connectTimeout)
            updateConnectionState(ConnectionState.DISCONNECTED)
        }
    }

    override fun didStatus(device: BLEDevice, running: Boolean, speedKmh: Float, distanceMeters: Int) {
        lastDistance = distanceBeforeReconnect + distanceMeters
        listeners.toList().forEach { it.onStatsUpdated(BluetoothDeviceStats(lastDistance, speedKmh)) }
        // Only a change of the belt state is passed on
        if (isStopped != !running) {
            isStopped = !running
            listeners.toList().forEach { it.onDeviceStateChanged(!running) }
        }
    }
}
