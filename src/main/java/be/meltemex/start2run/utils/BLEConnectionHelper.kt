package be.meltemex.start2run.utils

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * This class will do all of the required work to:
 * 1. Show a list of bluetooth devices that support the heart rate service
 * 2. Connect to a selected device, scanning for it when it hasn't been discovered yet
 * 3. Pass on the heart rates notified by the device to which it is connected
 */

class BLEConnectionHelper(private val context: Context) {

    // region Vars
    private var shouldConnect = false
    private var isManualDisconnect = false
    private var bleConnectionState = BLEConnectionState.DISCONNECTED
    private var isEstablishingConnection = false

    // This property will keep track of the last device to which was connected
    var lastConnectedDevice: BluetoothDevice? = null
        /**
         * Set only on STATE_CONNECTED and kept after a disconnect.
         */
        private set
        get() = field

    // Keep track of the last selected device MAC address, this is the one that will be connected to
    // when a scan is still ongoing
    private var selectedDeviceMACAddress = ""
    private var scanningState = ScanningState.SCANNING_STOPPED

    // Devices are removed from the list when they haven't been discovered for this amount of seconds
    private val MAX_SECONDS_ALLOWED_IN_LIST: Long = 10
    private val DEVICE_LIST_REFRESH_RATE_SECONDS: Long = 3

    private var unavailableDevicesFilterDisposable: Disposable? = null

    // Will keep the list of discovered devices and the last time a device was detected
    private val discoveredDevices = mutableMapOf<String, Pair<BluetoothDevice, Long>>()

    // Set when a connection is established, also used for a manual disconnect
    private var gattConnection: BluetoothGatt? = null
    private var isScanningForConnect = false
    private var isScanningForList = false

    // When a connect request was received but a scan is still ongoing there is no guarantee
    // the device will be found. This is why a timeout mechanism is added.
    private var scanDuringConnectDisposable: Disposable? = null

    private var connectionListeners = mutableListOf<ConnectionListener>()
    private var scanListeners = mutableListOf<ScanListener>()

    // If the app is not able to connect within this time limit the scan will be stopped automatically
    private val SCAN_DURATION: Long = 30

    // Helper object to get access to the bluetooth adapter in a lazily managed way.
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    // Some heart rate services will not advertise the 180D ID, but still support it
    // add the device names that we are sure about to this list and as soon as a device with this
    // name is discovered it should be eligible for connection.
    private val NON_ADVERTISING_HEART_RATE_DEVICE_NAMES = listOf<String>()

    // endregion

    // region Helper enums
    enum class BLEConnectionState {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        ERROR,
    }

    // Broken down for each requirement for granular handling
    enum class ScanRequirementsError {
        NO_BLE_SUPPORT,
        BLUETOOTH_OFF,
        NO_LOCATION_PERMISSION,
        GPS_OFF
    }

    enum class ScanningState {
        SCANNING_STARTED,
        SCANNING_STOPPED
    }

    //endregion

    //region Companion stuff
    companion object {
        // region Companion vars and methods

        private const val TAG = "BLEConnectionHelper"

        // Builds a full UUID from a 16-bit Bluetooth SIG assigned number
        private fun convertByteIntToUUID(uuidByteInt: Int): UUID {
            // The mask 0.inv().toLong() is -1L, so the `and` keeps every bit. The assigned number
            // is shifted into the upper 32 bits and ORed with 0x1000. For example, 0x180D gives
            // most significant bits 0x0000180D00001000. The least significant bits are a fixed
            // constant shared by all three UUIDs below.
            return UUID(0x0000000000001000L or (uuidByteInt.toLong() and (0.inv().toLong()) shl 32), -0x7fffff7fa064cb05L)
        }

        private val HEART_RATE_SERVICE_UUID = convertByteIntToUUID(0x180D)
        private val HEART_RATE_MEASUREMENT_CHARACTERISTIC_UUID = convertByteIntToUUID(0x2A37)
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID = convertByteIntToUUID(0x2902)

        private var instance: BLEConnectionHelper? = null

        /**
         * Replaces any existing instance. getInstance throws until this has run.
         */
        fun init(applicationContext: Context) {
            instance = BLEConnectionHelper(applicationContext)
        }

        fun getInstance(): BLEConnectionHelper {
            return instance ?: throw IllegalStateException("Init must be called from the application class before calling getInstance.")
        }

        //endregion
    }

    //region Notifiers/Listeners
    interface ScanListener {
        fun onScanningStateChanged(scanningState: ScanningState)

        fun onScanRequirementsNotMet(error: ScanRequirementsError)

        fun onDetectedDevicesUpdated(detectedDevices: List<BluetoothDevice>)
    }

    interface ConnectionListener {
        fun onConnectionStateChanged(connectionState: BLEConnectionState)
        fun onHeartRateReceived(averageHeartRate: Int)
        fun onUnableToConnect()
    }

    /** Listeners & Notifier functions
    **/
    fun addScanListener(scanListener: ScanListener) {
        // The Bluetooth state receiver is registered when the first listener of either kind
        // arrives and unregistered when the last one leaves.
        if (scanListeners.isEmpty() && connectionListeners.isEmpty()) {
            listenToBluetoothChanges()
        }
        scanListeners.add(scanListener)
    }

    // Ideally called in the onStop of the activity
    fun removeScanListener(scanListener: ScanListener) {
        scanListeners.remove(scanListener)
        if (scanListeners.isEmpty() && connectionListeners.isEmpty()) {
            stopListeningToBluetoothChanges()
        }
        if (scanListeners.isEmpty()) {
            // Stopping here also clears shouldConnect, so a connect that was waiting on this scan
            // is abandoned.
            stopScanning(scanCallback)
        }
    }

    fun addConnectionListener(connectionListener: ConnectionListener) {
        if (scanListeners.isEmpty() && connectionListeners.isEmpty()) {
            listenToBluetoothChanges()
        }
        connectionListeners.add(connectionListener)
    }

    // Ideally called in the onStop of the activity
    fun removeConnectionListener(connectionListener: ConnectionListener) {
        connectionListeners.remove(connectionListener)
        if (scanListeners.isEmpty() && connectionListeners.isEmpty()) {
            stopListeningToBluetoothChanges()
        }
        // Disconnects only when no connection listener is left.
        disconnectIfRequired()
    }
    // endregion

    //region Public Connect stuff
    val isConnecting: Boolean get() {
        return bleConnectionState == BLEConnectionState.CONNECTING
    }

    fun getIsEstablishingConnection(): Boolean {
        return isEstablishingConnection
    }

    val isScanning: Boolean get() {
        return scanningState == ScanningState.SCANNING_STARTED
    }

    val isConnected: Boolean get() {
        return bleConnectionState == BLEConnectionState.CONNECTED
    }

    fun startScanForBLEDevices() {
        if (!hasRequiredPermissionsAndSettings()) {
            return
        }

        isScanningForList = true
        startScanning(scanCallback)
    }

    fun stopScanningForBLEDevices() {
        isScanningForList = false
        stopScanning(scanCallback)
    }

    /**
     * Will look if the selected MAC address is in the discovered devices list. If it is that device
     * will be used to connect the gatt. If it is not, it will start the scanning process to make
     * sure the device will connect if it is in range.
     *
     * @param selectedBLEDeviceMACAddress The MAC address of the device to connect to
     * @param keepScanning When false, the scan is stopped if the device isn't found within SCAN_DURATION seconds
     */
    fun connectToBLEDevice(selectedBLEDeviceMACAddress: String, keepScanning: Boolean) {
        Log.i(TAG, "connectToBLEDevice called with keepScanning: $keepScanning and with MAC: $selectedBLEDeviceMACAddress")

        // The lookup must happen before startScanning, because startScanning clears
        // discoveredDevices.
        val selectedDevice = discoveredDevices[selectedBLEDeviceMACAddress]?.first
        // Connecting is refused only when a requirement fails and the device is not already known.
        // A device still in the discovered list is connected even if the scan requirements fail.
        // The check also notifies scan listeners as a side effect.
        if (!hasRequiredPermissionsAndSettings() && selectedDevice == null) {
            connectionListeners.forEach { connectionListener ->
                connectionListener.onUnableToConnect()
            }
            return
        }

        // Already connected to this device
        if ((bleConnectionState == BLEConnectionState.CONNECTED) &&
            getConnectedDevice()?.address == selectedBLEDeviceMACAddress) {
            return
        }

        if (bleConnectionState == BLEConnectionState.CONNECTED) {
            disconnectFromBLEDevice()
        }

        shouldConnect = true
        isScanningForConnect = true
        selectedDeviceMACAddress = selectedBLEDeviceMACAddress
        updateConnectionState(BLEConnectionState.CONNECTING)

        // The selectedDevice was already discovered, so connect to it directly, no scan needed
        if (selectedDevice != null) {
            Log.i(TAG, "CONNECT OPTION 1: Device found in list, will attempt to establish connection")
            establishConnection(selectedDevice)
        } else {
            // Cancels the timeout of an earlier request so it cannot fire for this one.
            scanDuringConnectDisposable?.dispose()
            Log.i(TAG, "CONNECT OPTION 2: Device not found in list, wil start scanning and connect once found")

            // The scan callback will connect as soon as the selected device is found
            startScanning(scanCallback)
            if (!keepScanning) {
                // After SCAN_DURATION seconds without a connection the state returns to
                // DISCONNECTED and onUnableToConnect is sent. establishConnection and stopScanning
                // dispose this timer, so it fires only if neither ran in time. The scan stops only
                // when no list scan still needs it.
                scanDuringConnectDisposable = Observable.timer(SCAN_DURATION, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i(TAG, "Couldn't find device to connect to")

                        // Will reset the state
                        updateConnectionState(BLEConnectionState.DISCONNECTED)

                        connectionListeners.forEach { connectionListener ->
                            connectionListener.onUnableToConnect()
                        }

                        // Stop scanning
                        if (!isScanningForList) {
                            stopScanning(scanCallback)
                        }
                    }, {})
            }
        }
    }

    fun disconnectFromBLEDevice() {
        if (bleConnectionState == BLEConnectionState.CONNECTED) {
            // The flag makes the STATE_DISCONNECTED callback close the GATT client. Disconnects
            // not started here leave it open.
            isManualDisconnect = true
            gattConnection?.disconnect()
        }
    }

    fun getConnectedDevice(): BluetoothDevice? {
        return if (bleConnectionState == BLEConnectionState.CONNECTED) {
            gattConnection?.device
        } else {
            null
        }
    }
    //endregion

    //region Private connect stuff
    private fun disconnectIfRequired(): Boolean {
        Log.i(TAG, "disconnectIfRequired called")
        val shouldDisconnect = connectionListeners.isEmpty()
        if (shouldDisconnect) {
            disconnectFromBLEDevice()
        }
        return shouldDisconnect
    }

    private fun startScanning(scanCallback: ScanCallback) {
        Log.i(TAG, "StartScanning called")
        // Each scan starts from an empty list, so listed devices are ones seen by this scan.
        discoveredDevices.clear()
        val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        bluetoothLeScanner?.startScan(scanCallback)
        updateScanningState(ScanningState.SCANNING_STARTED)

        // Prevent a second filter from overwriting the running one
        if (unavailableDevicesFilterDisposable == null) {
            unavailableDevicesFilterDisposable = Flowable.interval(DEVICE_LIST_REFRESH_RATE_SECONDS, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {

                    // Do at start of new interval
                    var devicesWereRemoved = false
                    val iterator = discoveredDevices.entries.iterator()
                    while (iterator.hasNext()) {
                        // A device is dropped once its last sighting is more than
                        // MAX_SECONDS_ALLOWED_IN_LIST seconds old. The check runs every
                        // DEVICE_LIST_REFRESH_RATE_SECONDS, so a device can stay listed for up to
                        // about 13 seconds. For example, last seen at t=0, it survives the ticks
                        // at 3, 6 and 9 and is removed at 12.
                        if (System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(MAX_SECONDS_ALLOWED_IN_LIST) > iterator.next().value.second) {
                            iterator.remove()
                            devicesWereRemoved = true
                        }
                    }
                    if (devicesWereRemoved) {
                        scanListeners.forEach { scanListener ->
                            scanListener.onDetectedDevicesUpdated(discoveredDevices.map { discoveredDevice -> discoveredDevice.value.first })
                        }
                    }
                }
        }
    }

    private fun stopScanning(scanCallback: ScanCallback) {
        isScanningForConnect = false
        updateScanningState(ScanningState.SCANNING_STOPPED)
        // A connect request still waiting on this scan is reset to DISCONNECTED and gets
        // onUnableToConnect. Clearing shouldConnect means a later sighting will not connect.
        scanDuringConnectDisposable?.dispose()
        if (shouldConnect && bleConnectionState == BLEConnectionState.CONNECTING) {
            updateConnectionState(BLEConnectionState.DISCONNECTED)
            connectionListeners.forEach { connectionListener ->
                connectionListener.onUnableToConnect()
            }
        }
        unavailableDevicesFilterDisposable?.dispose()
        unavailableDevicesFilterDisposable = null
        shouldConnect = false
        val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        bluetoothLeScanner?.stopScan(scanCallback)
    }

    private fun establishConnection(device: BluetoothDevice) {
        // Prevents:
        // 1. Overwriting the gattConnection each connection request time
        // 2. Establishing a new connection to the same device when its connection attempt is ongoing
        // 3. Connecting to a device if it is already connected
        if (isEstablishingConnection && gattConnection?.device?.address == device.address) {
            return
        }

        if (getConnectedDevice()?.address == device.address) {
            return
        }

        scanDuringConnectDisposable?.dispose()
        // Set before connectGatt so a repeated request returns early while this attempt is
        // pending.
        isEstablishingConnection = true
        shouldConnect = false
        isScanningForConnect = false
        // autoConnect is true, so the platform keeps the request pending until the device is in
        // range instead of failing quickly. The flags above are reset first so that a scan result
        // arriving meanwhile does not start another connection.
        // A client still open from an earlier link or pending attempt is closed so only one
        // client receives callbacks.
        gattConnection?.close()
        isManualDisconnect = false
        gattConnection = device.connectGatt(context, true, gattCallback)
    }
    //endregion

    private fun updateConnectionState(newConnectionState: BLEConnectionState) {
        bleConnectionState = newConnectionState
        connectionListeners.forEach { connectionListener ->
            connectionListener.onConnectionStateChanged(bleConnectionState)
        }
    }

    private fun updateScanningState(newScanningState: ScanningState) {
        scanningState = newScanningState
        scanListeners.forEach { scanListener ->
            scanListener.onScanningStateChanged(scanningState)
        }
    }

    private fun hasHeartRateService(device: ScanResult): Boolean {
        val hasServiceUUID: Boolean = device.scanRecord?.serviceUuids?.let { serviceUuids ->
            val parsedUUIDs = serviceUuids.map { parcelUUID ->
                parcelUUID.uuid
            }
            parsedUUIDs.contains(HEART_RATE_SERVICE_UUID)
        } ?: false
        // A null device name never matches the list.
        return (hasServiceUUID || NON_ADVERTISING_HEART_RATE_DEVICE_NAMES.contains(device.device.name))
    }

    //region Bluetooth listener stuff
    private fun listenToBluetoothChanges() {
        try {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            // Registering or unregistering in the wrong state can throw IllegalArgumentException.
            // It is caught so listener bookkeeping still completes.
            context.registerReceiver(bluetoothBroadcastReceiver, filter)
        } catch (exception: IllegalArgumentException) {
            exception.printStackTrace()
        }
    }

    private fun stopListeningToBluetoothChanges() {
        try {
            context.unregisterReceiver(bluetoothBroadcastReceiver)
        } catch (exception: IllegalArgumentException) {
            exception.printStackTrace()
        }
    }
    //endregion

    //region Scan initiating related stuff
    private fun hasRequiredPermissionsAndSettings() : Boolean {
        // Checks run in this order and only the first failing requirement is reported.
        if (!deviceSupportsBLE()) {
            scanListeners.forEach { scanListener ->
                scanListener.onScanRequirementsNotMet(ScanRequirementsError.NO_BLE_SUPPORT)
            }
            return false
        } else if (!hasLocationPermission()) {
            scanListeners.forEach { scanListener ->
                scanListener.onScanRequirementsNotMet(ScanRequirementsError.NO_LOCATION_PERMISSION)
            }
            return false
        } else if (!isGPSEnabled()) {
            scanListeners.forEach { scanListener ->
                scanListener.onScanRequirementsNotMet(ScanRequirementsError.GPS_OFF)
            }
            return false
        } else if (!isBluetoothEnabled()) {
            scanListeners.forEach { scanListener ->
                scanListener.onScanRequirementsNotMet(ScanRequirementsError.BLUETOOTH_OFF)
            }
            return false
        }
        return true
    }

    private fun deviceSupportsBLE(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    private fun hasLocationPermission(): Boolean {
        // Both fine and coarse location must be granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun isBluetoothEnabled(): Boolean {
        // Can be null when no bluetooth adapter
        BluetoothAdapter.getDefaultAdapter()?.state?.let { state ->
            // Bluetooth is turning on or on
            if (state == BluetoothAdapter.STATE_TURNING_ON ||
                state == BluetoothAdapter.STATE_ON) {
                return true
            }
        }
        return false
    }

    private fun isGPSEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // A missing LocationManager is treated as GPS off.
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    }
    //endregion

    //region Bluetooth callbacks
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            shouldConnect = false
            // Cleared on any state other than CONNECTING, so establishConnection is allowed again
            // after a connect or a disconnect.
            isEstablishingConnection = newState == BluetoothProfile.STATE_CONNECTING
            gattConnection = gatt

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i("BLEConnectionHelper", "STATE_CONNECTED")
                    lastConnectedDevice = gattConnection?.device
                    // When no connection listener remains, service discovery is skipped and the
                    // link is dropped.
                    if (!disconnectIfRequired()) {
                        // This will call onServicesDiscovered
                        gatt?.discoverServices()
                    } else {
                        isManualDisconnect = true
                        gatt?.disconnect()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i("BLEConnectionHelper", "STATE_DISCONNECTED")
                    if (isManualDisconnect) {
                        isManualDisconnect = false
                        gattConnection?.close()
                    }
                    // GATT callbacks arrive off the main thread, so listener notifications are
                    // posted to the main looper.
                    Handler(Looper.getMainLooper()).post {
                        updateConnectionState(BLEConnectionState.DISCONNECTED)
                    }
                }
                BluetoothAdapter.ERROR -> {
                    Log.i("BLEConnectionHelper", "STATE_ERROR")
                    Handler(Looper.getMainLooper()).post {
                        updateConnectionState(BLEConnectionState.ERROR)
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            gatt?.getService(HEART_RATE_SERVICE_UUID)
            Handler(Looper.getMainLooper()).post {
                // CONNECTED is reported once discovery finishes, whether or not the heart rate
                // service was found.
                updateConnectionState(BLEConnectionState.CONNECTED)
            }
            val heartRateService = gatt?.getService(HEART_RATE_SERVICE_UUID)
            val heartRateCharacteristic = heartRateService?.getCharacteristic(HEART_RATE_MEASUREMENT_CHARACTERISTIC_UUID)
            heartRateCharacteristic?.let {
                gatt?.setCharacteristicNotification(heartRateCharacteristic, true)
            }
            val descriptor = heartRateCharacteristic?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
            // setCharacteristicNotification only enables delivery locally. Writing the client
            // configuration descriptor asks the device itself to send notifications, and its
            // completion triggers onDescriptorWrite.
            descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt?.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            val heartRateCharacteristic = gatt?.getService(HEART_RATE_SERVICE_UUID)?.getCharacteristic(HEART_RATE_MEASUREMENT_CHARACTERISTIC_UUID)
            // Enable heartrate data in characteristic
            heartRateCharacteristic?.value = byteArrayOf(0x01, 0x01)
            // Issued from onDescriptorWrite so it does not overlap the descriptor write. Android
            // runs one GATT operation at a time per connection.
            gatt?.writeCharacteristic(heartRateCharacteristic)
        }

         override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            val heartRateData = "[${characteristic?.value?.joinToString(", ")}]"
            // Reads one unsigned byte at offset 1, after the flags byte. For example, bytes [0x00,
            // 0x48] give 72. A payload shorter than two bytes yields null and no listener is
            // called.
            val averageHeartRate = characteristic?.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1)
            Log.i(TAG, "changed Heart rate data: $heartRateData heart rate: $averageHeartRate")
            averageHeartRate?.let {
                Handler(Looper.getMainLooper()).post {
                    connectionListeners.forEach { connectionListener ->
                        connectionListener.onHeartRateReceived(averageHeartRate)
                    }
                }

            }
        }
    }

    /** Scanning related callback, used both to add devices to the list and to find the device
     * to connect to.
     *
     * It has several responsibilities:
     * 1. Add device to the discovered list when it advertises the heart rate service UUID or
     * its name is in the non-advertising devices list. The last seen timestamp of the device
     * is updated each time the scan finds it again.
     * 2. If the discovered device == connection device and shouldConnect, then establish a connection.
     */

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            if (hasHeartRateService(result)) {

                if (isBluetoothEnabled()) {
                    // Snapshot taken before the insert so the key sets can be compared. A repeat
                    // sighting only refreshes the timestamp, so listeners are notified only when a
                    // new address appears.
                    val oldDiscoveredDevices = HashMap(discoveredDevices)
                    // macAddress as key because no double devices should be in the list and this key is available to perform connection
                    discoveredDevices[result.device.address] = Pair(result.device, System.currentTimeMillis())

                    // Each time a new timestamp, but the device is the same, don't update the list
                    if (oldDiscoveredDevices.keys != discoveredDevices.keys) {
                        // Has to be posted on main thread otherwise the UI updates are not processed.
                        scanListeners.forEach { scanListener ->
                            Handler(Looper.getMainLooper()).post {
                                // The list is built when the post runs, so it reflects the map at
                                // that moment.
                                scanListener.onDetectedDevicesUpdated(discoveredDevices.map { discoveredDevice -> discoveredDevice.value.first } )
                            }
                        }
                    }

                    // establishConnection clears shouldConnect, so later results for the same
                    // address do not start a second connection.
                    if (shouldConnect && result.device.address == selectedDeviceMACAddress) {
                        establishConnection(result.device)
                    }
                } else {
                    // Listeners get an empty list, but discoveredDevices itself is cleared only by
                    // the broadcast receiver.
                    scanListeners.forEach { scanListener ->
                        Handler(Looper.getMainLooper()).post {
                            scanListener.onDetectedDevicesUpdated(listOf())
                        }
                    }
                }
            }
        }
    }

    // Resets the connection and the discovered devices when bluetooth is turned off
    private val bluetoothBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            Log.i(TAG, "IN BLUETOOTH BROADCAST ONRECEIVE")
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // Int.MIN_VALUE is the default when the extra is missing and matches no branch.
                val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                when(state) {
                    BluetoothAdapter.STATE_OFF -> {
                        // There is no connection anymore
                        gattConnection?.close()
                        gattConnection = null
                        shouldConnect = false
                        isEstablishingConnection = false
                        updateConnectionState(BLEConnectionState.DISCONNECTED)
                        discoveredDevices.clear()
                        scanListeners.forEach { scanListener ->
                            scanListener.onDetectedDevicesUpdated(discoveredDevices.map { (_, value) -> value.first })
                            scanListener.onScanRequirementsNotMet(ScanRequirementsError.BLUETOOTH_OFF)
                        }
                    }
                }
            }
        }
    }
    // endregion
}
