/*
 * Drives a screen that lists nearby Bluetooth LE heart rate monitors and lets the user connect to
 * one or disconnect from it. The view model registers as scan and connection listener on the BLE
 * helper when built, and unregisters and stops scanning when cleared. Scans start when the screen
 * becomes visible or after location permission, Bluetooth or GPS is turned on. Every scan,
 * connection or scanning-state callback rebuilds the list through updateHeartRateMonitors, which
 * puts the connected or last saved monitor on top and publishes it as Content. Errors and
 * navigation go out through SingleLiveEvent, while list content uses a plain MutableLiveData.
 */
package be.meltemex.start2run.ui.heartrate.viewmodel

import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.model.HeartRateMonitorDevice
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.heartrate.model.HeartRateMonitorListItem
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

/**
 * Receives scan results and connection changes from the helper and turns user actions into helper
 * calls or navigation events.
 */
class HeartRateMonitorsViewModel(
    private val openedFromOtherSetting: Boolean,
    private val permissionsHelper: PermissionsHelper,
    private val bleConnectionHelper: BLEConnectionHelper
) :
    BaseViewModel(),
    BLEConnectionHelper.ScanListener,
    BLEConnectionHelper.ConnectionListener {

    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error> = errorMutableLiveData

    /**
     * Set once from the constructor flag and never changed afterwards, so the back button shows
     * only when the screen was opened from another setting.
     */
    private val backButtonVisibleMutableLiveData = MutableLiveData(openedFromOtherSetting)
    val backButtonVisibleLiveData: LiveData<Boolean> = backButtonVisibleMutableLiveData

    private val contentMutableLiveData = MutableLiveData<Content>()
    val contentLiveData: LiveData<Content> = contentMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    /**
     * Latest scan results, replaced as a whole on each scan update, so connection and
     * scanning-state changes can rebuild the list without new scan data.
     */
    private val heartRateMonitors = mutableListOf<HeartRateMonitorDevice>()
    /**
     * The device the user picked or the helper reports as connected; it is cleared on disconnect,
     * error or failed connection, and marks which row shows as connecting.
     */
    private var selectedHeartRateMonitor: HeartRateMonitorDevice? = null

    /**
     * Seeding the selection from an existing connection means that, on reopening with a monitor
     * connected, tapping that monitor disconnects it instead of reconnecting.
     */
    init {
        bleConnectionHelper.addConnectionListener(this)
        bleConnectionHelper.addScanListener(this)
        selectedHeartRateMonitor =
            bleConnectionHelper.getConnectedDevice()?.let {
                HeartRateMonitorDevice(it.address, it.name)
            }
    }

    /**
     * Without removing both listeners, the helper would keep calling this cleared view model and
     * the scan would keep running.
     */
    override fun onCleared() {
        super.onCleared()
        bleConnectionHelper.removeConnectionListener(this)
        bleConnectionHelper.removeScanListener(this)
        bleConnectionHelper.stopScanningForBLEDevices()
    }

    fun onCloseClicked() {
        AnalyticsHelper.onHeartRateMonitorsClose()
        navigationMutableLiveData.value = Navigation.CloseFlow
    }

    fun onBackClicked() {
        AnalyticsHelper.onHeartRateMonitorsBack()
        navigationMutableLiveData.value = Navigation.CloseScreen
    }

    fun onLocationPermissionCancelClicked() {
        navigationMutableLiveData.value = Navigation.CloseScreen
    }

    fun onGpsOffCancelClicked() {
        navigationMutableLiveData.value = Navigation.CloseScreen
    }

    fun onNoBleSupportCloseClicked() {
        navigationMutableLiveData.value = Navigation.CloseScreen
    }

    /**
     * A child screen asked to close the whole flow, so this escalates from CloseScreen to
     * CloseFlow.
     */
    fun onCloseScreenResultReceived() {
        navigationMutableLiveData.value = Navigation.CloseFlow
    }

    fun onSaveClicked() {
        navigationMutableLiveData.value = Navigation.CloseScreen
    }

    fun onGPSSettingsClicked() {
        navigationMutableLiveData.value = Navigation.GPSSettings
    }

    fun onScreenBecameVisible() {
        attemptToStartScan()
    }

    fun onNotFoundClicked() {
        // Passes the flag on so the info screen knows how this screen was opened.
        navigationMutableLiveData.value = Navigation.HeartRateMonitorInfo(openedFromOtherSetting)
    }

    fun onHeartRateMonitorSelected(heartRateMonitor: HeartRateMonitorListItem) {
        // Tapping the selected device only disconnects; the selection is cleared later, by the
        // DISCONNECTED or ERROR callback.
        if (selectedHeartRateMonitor?.address == heartRateMonitor.heartRateMonitorDevice.address) {
            Log.i("HeartRate", "GOING TO DISCONNECT FROM ALREADY CONNECTED DEVICE, ISCONNECTING: ${bleConnectionHelper.isConnecting}")
            bleConnectionHelper.disconnectFromBLEDevice()
        } else {
            selectedHeartRateMonitor = heartRateMonitor.heartRateMonitorDevice
            // Saved before the connection succeeds; if it then fails, onUnableToConnect clears the
            // selection but the saved device stays, so it still appears as the top row with
            // connected false.
            PreferencesHelper.saveLastConnectedHeartRateMonitor(heartRateMonitor.heartRateMonitorDevice)

            Log.i("HeartRate", "GOING TO DISCONNECT FROM DIFFERENT DEVICE, ISCONNECTING: ${bleConnectionHelper.isConnecting}")
            // Drops any current connection before connecting to the new address.
            bleConnectionHelper.disconnectFromBLEDevice()
            bleConnectionHelper.connectToBLEDevice(
                heartRateMonitor.heartRateMonitorDevice.address,
                false
            )
        }
    }

    fun onGrantLocationPermissionClicked() {
        navigationMutableLiveData.value = Navigation.LocationPermission
    }

    /**
     * Called after the permission request returns; a refusal becomes an error event, a grant goes
     * straight to scanning.
     */
    fun onLocationPermissionUpdated() {
        if (!permissionsHelper.hasLocationPermission()) {
            errorMutableLiveData.value = Error.LOCATION_PERMISSION_DENIED
        } else {
            attemptToStartScan()
        }
    }

    fun onPermissionSettingsClicked() {
        navigationMutableLiveData.value = Navigation.LocationPermissionSettings
    }

    fun onEnableBluetoothClicked() {
        navigationMutableLiveData.value = Navigation.BluetoothSettings
    }

    fun onBluetoothEnabled() {
        attemptToStartScan()
    }

    fun onGPSEnabled() {
        attemptToStartScan()
    }

    /**
     * On CONNECTED the selection is re-read from the helper rather than kept from the tap; states
     * other than CONNECTED, DISCONNECTED and ERROR leave it unchanged.
     */
    override fun onConnectionStateChanged(state: BLEConnectionHelper.BLEConnectionState) {
        when (state) {
            BLEConnectionHelper.BLEConnectionState.CONNECTED -> {
                selectedHeartRateMonitor =
                    bleConnectionHelper.getConnectedDevice()?.let {
                        HeartRateMonitorDevice(it.address, it.name)
                    }
            }
            BLEConnectionHelper.BLEConnectionState.DISCONNECTED,
            BLEConnectionHelper.BLEConnectionState.ERROR -> {
                selectedHeartRateMonitor = null
            }
            else -> {
            }
        }

        Log.i("HeartRate", "STATE isConnecting: ${bleConnectionHelper.isConnecting}")

        // Rebuilds the list for every state so the connecting and connected flags follow the
        // helper.
        updateHeartRateMonitors(heartRateMonitors)
    }

    /**
     * Heart rate values are not used on this screen.
     */
    override fun onHeartRateReceived(heartRate: Int) {
    }

    /**
     * Each update replaces the stored list with the helper's full device list mapped to address
     * and name.
     */
    override fun onDetectedDevicesUpdated(devices: List<BluetoothDevice>) {
        heartRateMonitors.clear()
        heartRateMonitors.addAll(devices.map { HeartRateMonitorDevice(it.address, it.name) })

        Log.i("HeartRate", "UPDATE onDetectedDevicesUpdated")
        updateHeartRateMonitors(heartRateMonitors)
    }

    /**
     * Missing location permission or Bluetooth swaps the whole content for a prompt; GPS off and
     * no BLE support are sent as error events and leave the content as it was.
     */
    override fun onScanRequirementsNotMet(error: BLEConnectionHelper.ScanRequirementsError) {
        when (error) {
            BLEConnectionHelper.ScanRequirementsError.NO_LOCATION_PERMISSION -> {
                contentMutableLiveData.value = Content.NoLocationPermission
            }
            BLEConnectionHelper.ScanRequirementsError.GPS_OFF -> {
                errorMutableLiveData.value = Error.GPS_OFF
            }
            BLEConnectionHelper.ScanRequirementsError.BLUETOOTH_OFF -> {
                contentMutableLiveData.value = Content.NoBluetooth
            }
            BLEConnectionHelper.ScanRequirementsError.NO_BLE_SUPPORT -> {
                errorMutableLiveData.value = Error.NO_BLE_SUPPORT
            }
        }
    }

    /**
     * Rebuilt so the published isScanning flag follows the helper.
     */
    override fun onScanningStateChanged(state: BLEConnectionHelper.ScanningState) {
        updateHeartRateMonitors(heartRateMonitors)
    }

    /**
     * Clearing the selection and rebuilding removes the connecting flag from the row that failed.
     */
    override fun onUnableToConnect() {
        errorMutableLiveData.value = Error.CONNECT_TO_HEART_RATE_MONITOR
        selectedHeartRateMonitor = null
        updateHeartRateMonitors(heartRateMonitors)
    }

    /**
     * Every entry point that needs a scan goes through here.
     */
    private fun attemptToStartScan() {
        bleConnectionHelper.startScanForBLEDevices()
    }

    /**
     * Builds the published list. Example: scan finds A and B while A is connected, so A is the top
     * row with connected true and the list holds only B. With nothing connected and last saved C
     * not in the scan, C is the top row with connected false and the list holds A and B.
     */
    private fun updateHeartRateMonitors(devices: List<HeartRateMonitorDevice>) {
        val lastSavedDevice: HeartRateMonitorDevice? = PreferencesHelper.getLastConnectedHeartRateMonitor()

        Log.i("HeartRate", "Last connected device mac: ${lastSavedDevice?.address} name: ${lastSavedDevice?.name}")

        // The currently connected device is shown on top; otherwise the last saved one
        var connectedDevice: HeartRateMonitorListItem? =
            bleConnectionHelper.getConnectedDevice()?.let {
                HeartRateMonitorListItem(
                    HeartRateMonitorDevice(it.address, it.name),
                    connecting = it.address == selectedHeartRateMonitor?.address && bleConnectionHelper.isConnecting,
                    connected = true
                )
            }
        // With no live connection, the last saved monitor fills the top row even if the current
        // scan did not find it.
        if (connectedDevice == null) {
            connectedDevice = lastSavedDevice?.let {
                HeartRateMonitorListItem(
                    HeartRateMonitorDevice(it.address, it.name),
                    connected = false,
                    connecting = it.address == selectedHeartRateMonitor?.address && bleConnectionHelper.isConnecting
                )
            }
        }

        // Drops the top-row device from the list so it does not appear twice; a row shows
        // connecting only when it is the selected address and the helper is connecting.
        val heartRateMonitors =
            devices
                .filterNot { it.address == connectedDevice?.heartRateMonitorDevice?.address }
                .map { HeartRateMonitorListItem(it, connecting = it.address == selectedHeartRateMonitor?.address && bleConnectionHelper.isConnecting, connected = false) }
        // Also publishes the helper's scanning flag.
        this.contentMutableLiveData.value =
            Content.HeartRateMonitors(heartRateMonitors, connectedDevice, bleConnectionHelper.isScanning)
    }

    /**
     * The content the screen shows: either the device list or a prompt for a missing requirement.
     */
    sealed class Content {
        class HeartRateMonitors(
            val heartRateMonitors: List<HeartRateMonitorListItem>,
            val connectedDevice: HeartRateMonitorListItem?,
            val isScanning: Boolean
        ) : Content()
        object NoLocationPermission : Content()
        object NoBluetooth : Content()
    }

    enum class Error {
        LOCATION_PERMISSION_DENIED,
        CONNECT_TO_HEART_RATE_MONITOR,
        GPS_OFF,
        NO_BLE_SUPPORT
    }

    /**
     * CloseScreen leaves only this screen, while CloseFlow closes the whole flow.
     */
    sealed class Navigation {
        object LocationPermission : Navigation()
        object LocationPermissionSettings : Navigation()
        object BluetoothSettings : Navigation()
        object GPSSettings : Navigation()
        /**
         * A data class because, unlike the other destinations, it carries the
         * opened-from-other-setting flag.
         */
        data class HeartRateMonitorInfo(val openedFromOtherSetting: Boolean) : Navigation()
        object CloseFlow : Navigation()
        object CloseScreen : Navigation()
    }

    /**
     * Needed because the view model takes constructor arguments.
     */
    class Factory(
        private val openedFromOtherSetting: Boolean,
        private val permissionsHelper: PermissionsHelper,
        private val bleConnectionHelper: BLEConnectionHelper
    ) : ViewModelProvider.Factory {
        /**
         * Builds a new view model from the stored arguments and casts it to T, whatever modelClass
         * is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HeartRateMonitorsViewModel(
                openedFromOtherSetting,
                permissionsHelper,
                bleConnectionHelper
            ) as T
        }
    }
}
