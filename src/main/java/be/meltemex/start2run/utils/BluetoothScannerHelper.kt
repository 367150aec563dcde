/*
 * Turns the Bluetooth LE manager's delegate callbacks into a plain list of devices that is pushed
 * to registered listeners. Callers ask for scanning through startScan and stopScan, which record
 * the request in shouldScan. Scanning only really starts once the manager has reported status 3
 * (power on), either at once or later in didManagerStatus. Each real start or stop, and each
 * discovery or removal, rebuilds the list and notifies every listener. Without a default adapter
 * the manager is null, so no scan ever runs and listeners only ever get empty lists.
 */
package be.meltemex.start2run.utils

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log
import com.fitshow.bluetooth.BLEDevice
import com.fitshow.bluetooth.BLEManager
import com.fitshow.bluetooth.BLEModule
import com.fitshow.bluetooth.BLEObject

class BluetoothScannerHelper(context: Context) : BLEManager.Delegate<BLEObject> {
    /**
     * A copy of a discovered device holding only its id, name and address.
     */
    data class BluetoothDevice(val id: Int, val name: String, val address: String)

    private val listeners = mutableListOf<Listener>()
    /**
     * Built only when a default adapter exists, and every later use goes through ?. so a missing
     * adapter never throws.
     */
    private val bleManager =
        if (BluetoothAdapter.getDefaultAdapter() != null)
            BLEManager.manager(context, BLEDevice::class.java)
        else
            null

    /**
     * Set only when startScan was really called on the manager, and cleared on stop or power off.
     */
    private var isScanning = false
    /**
     * Records the caller's request, so a scan can begin later when power-on arrives.
     */
    private var shouldScan = false

    // Manager status codes: 0 unknown, 1 reset, 2 power off, 3 power on
    private var currentStatus = 0

    val isBluetoothEnabled: Boolean
        get() {
            return when (BluetoothAdapter.getDefaultAdapter()?.state) {
                // A turning-on adapter already counts as enabled, so this can be true before the
                // manager reports power on.
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON -> true
                else -> false
            }
        }

    init {
        bleManager?.delegate = this
    }

    interface Listener {
        fun onDetectedDevicesUpdated(devices: List<BluetoothDevice>)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun startScan() {
        Log.d("BluetoothTest", "Request to start scan")
        shouldScan = true
        // Before power on, only shouldScan is set and didManagerStatus starts the scan later; the
        // isScanning check stops a second start while one is running.
        if (currentStatus == 3 && !isScanning) {
            Log.d("BluetoothTest", "Start scan")
            isScanning = true
            bleManager?.startScan()
            updateDetectedDevices()
        }
    }

    fun stopScan() {
        Log.d("BluetoothTest", "Request to stop scan")
        shouldScan = false
        isScanning = false
        bleManager?.stopScan()
        updateDetectedDevices()
    }

    fun getDevice(bluetoothDevice: BluetoothDevice): BLEDevice? {
        // Matches on address and returns the first match, or null when there is no manager or no
        // match.
        return bleManager?.devices?.firstOrNull { it.module.addr == bluetoothDevice.address }
    }

    override fun didManagerStatus(bluetoothManager: BLEManager<*>, status: Int) {
        when (status) {
            0 -> Log.d("BluetoothTest", "Manager status: unknown")

            2 -> Log.d("BluetoothTest", "Manager status: power off")

            3 -> Log.d("BluetoothTest", "Manager status: power on")

            1 -> Log.d("BluetoothTest", "Manager status: reset")
        }
        // Stored before the checks below, so later startScan calls see the current status.
        currentStatus = status

        // For example, startScan at status 0 only sets shouldScan, and the scan begins here once
        // status 3 arrives.
        if (status == 3 && shouldScan) {
            Log.d("BluetoothTest", "Start scan")
            isScanning = true
            bleManager?.startScan()
            updateDetectedDevices()
        }

        // shouldScan is left unchanged, so scanning resumes when power comes back on.
        if (status == 2) {
            Log.d("BluetoothTest", "Stop scan")
            isScanning = false
            bleManager?.stopScan()
            updateDetectedDevices()
        }
    }

    override fun didDiscoverDevice(bluetoothManager: BLEManager<*>?, bluetoothObject: BLEObject?) {
        Log.d(
            "BluetoothTest",
            "Manager didDiscoverDevice: " + bluetoothObject?.module?.name + " - " + bluetoothObject?.module?.addr
        )
        updateDetectedDevices()
    }

    override fun didRemoveDevice(
        bluetoothManager: BLEManager<*>?,
        bluetoothObject: BLEObject?,
        atIndex: Int
    ) {
        Log.d(
            "BluetoothTest",
            "Manager didRemoveDevice: " + bluetoothObject?.module?.name + " - " + bluetoothObject?.module?.addr
        )
        updateDetectedDevices()
    }

    private fun updateDetectedDevices() {
        // Outside a scan the list is empty, so listeners clear their device list after a stop or
        // power off.
        val devices = if (isScanning) {
            bleManager?.devices
        } else {
            null
        } ?: listOf()

        val detectedDevices = devices.map { device ->
            BluetoothDevice(
                device.id,
                device.module.name,
                device.module.addr
            )
        }

        // Every listener gets the same list.
        listeners.forEach { it.onDetectedDevicesUpdated(detectedDevices) }
    }

    override fun didDeviceRssi(
        bluetoothManager: BLEManager<*>,
        bluetoothObject: BLEObject,
        rssi: Int
    ) {
    }

    override fun didNearestDevice(
        bluetoothManager: BLEManager<*>?,
        bluetoothObject: BLEObject?,
        atIndex: Int
    ) {
    }

    /**
     * Returns null for every module of an unrecognised type.
     */
    override fun didUnknownModule(
        bluetoothManager: BLEManager<*>?,
        module: BLEModule?
    ): BLEObject? = null

    /**
     * Accepts every discovered object.
     */
    override fun shouldDiscoverDevice(
        bluetoothManager: BLEManager<*>,
        bluetoothObject: BLEObject
    ): Boolean = true

    override fun shouldRemoveDevice(
        bluetoothManager: BLEManager<*>?,
        bluetoothObject: BLEObject?
    ): Boolean = true
}
