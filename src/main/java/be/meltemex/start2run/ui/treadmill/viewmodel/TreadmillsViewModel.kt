/*
 * Every input ends in updateTreadmills: scanner callbacks, the cached supported device ids and the
 * connection history loaded from DataManager at creation, and user selection. updateTreadmills
 * publishes the list and whether Connect is enabled. Scanning starts only when location permission
 * and Bluetooth are both available; otherwise the content switches to the matching prompt. While
 * connecting, the view model listens to the BluetoothDeviceHelper for the chosen address. A
 * stopped status saves the history and starts the run, while a disconnect or a cancel ends the
 * attempt through stopConnecting.
 */
package be.meltemex.start2run.ui.treadmill.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.treadmill.model.TreadmillListItem
import be.meltemex.start2run.utils.BluetoothDeviceHelper
import be.meltemex.start2run.utils.BluetoothScannerHelper
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.utils.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Scans for the supported treadmills, connects the selected one and starts the run on it, or an
 * indoor run without one.
 */
class TreadmillsViewModel(
    private val trainingId: Int,
    private val isDistanceTraining: Boolean,
    private val canRunWithoutTreadmill: Boolean,
    private val permissionsHelper: PermissionsHelper,
    private val bluetoothScannerHelper: BluetoothScannerHelper
) : BaseViewModel(), BluetoothScannerHelper.Listener, BluetoothDeviceHelper.Listener {

    private val errorMutableLiveData = SingleLiveEvent<Error>()
    val errorLiveData: LiveData<Error> = errorMutableLiveData

    private val messageMutableLiveData = SingleLiveEvent<Message>()
    val messageLiveData: LiveData<Message> = messageMutableLiveData

    private val navigationMutableLiveData = SingleLiveEvent<Navigation>()
    val navigationLiveData: LiveData<Navigation> = navigationMutableLiveData

    private val contentMutableLiveData = MutableLiveData<Content>()
    val contentLiveData: LiveData<Content> = contentMutableLiveData

    /**
     * Starts false. It is set by updateTreadmills, and forced false by attemptToStartScan when
     * scanning is impossible.
     */
    private val canConnectMutableLiveData = MutableLiveData(false)
    val canConnectLiveData: LiveData<Boolean> = canConnectMutableLiveData

    /**
     * True from onConnectClicked until stopConnecting runs.
     */
    private val connectLoadingMutableLiveData = MutableLiveData(false)
    val connectLoadingLiveData: LiveData<Boolean> = connectLoadingMutableLiveData

    /**
     * Replaced as a whole on each scanner update.
     */
    private var detectedDevices = listOf<BluetoothScannerHelper.BluetoothDevice>()
    private var supportedDeviceIds = listOf<Long>()
    /**
     * Ordered newest connection first, so the first match in updateTreadmills is the most recent
     * treadmill.
     */
    private var lastConnectedAddresses = listOf<String>()
    private var selectedAddress: String? = null
    /**
     * The result of the last attemptToStartScan. updateTreadmills publishes nothing while it is
     * false.
     */
    private var canScan = false

    // The treadmill being connected, until it is ready or the attempt ends
    private var connectingAddress: String? = null

    /**
     * The listener added here is removed in onCleared. The two loads can finish in either order;
     * each one calls updateTreadmills, which does nothing until scanning is allowed.
     */
    init {
        bluetoothScannerHelper.addListener(this)
        addDisposable(DataManager.getSupportedBluetoothDevicesFromCache()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                supportedDeviceIds = it
                updateTreadmills()
            }, {
                // supportedDeviceIds then stays empty, so no treadmill is ever listed.
                errorMutableLiveData.value = Error.CONNECT_TO_TREADMILL
            }))
        addDisposable(DataManager.getTreadmillHistory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ history ->
                lastConnectedAddresses = history.sortedByDescending { it.lastConnectionTime }.map { it.deviceAddress }
                // A failed history load is ignored, and no treadmill is then preselected.
                updateTreadmills()
            }, {}))
    }

    override fun onCleared() {
        super.onCleared()
        bluetoothScannerHelper.removeListener(this)
        bluetoothScannerHelper.stopScan()
        // Only the listener is removed here; the connection itself is left as it is.
        connectingAddress?.let { BluetoothDeviceHelper.getInstance(it).removeListener(this) }
    }

    fun onCloseClicked() {
        navigationMutableLiveData.value = Navigation.Close
    }

    fun onScreenBecameVisible() {
        attemptToStartScan()
    }

    /**
     * Called after the permission request returns. A refusal is reported as an error instead of
     * switching the content.
     */
    fun onLocationPermissionUpdated() {
        if (!permissionsHelper.hasLocationPermission()) {
            errorMutableLiveData.value = Error.LOCATION_PERMISSION_DENIED
        } else {
            attemptToStartScan()
        }
    }

    fun onBluetoothEnabled() {
        attemptToStartScan()
    }

    fun onGrantLocationPermissionClicked() {
        navigationMutableLiveData.value = Navigation.LocationPermission
    }

    fun onPermissionSettingsClicked() {
        navigationMutableLiveData.value = Navigation.LocationPermissionSettings
    }

    fun onEnableBluetoothClicked() {
        navigationMutableLiveData.value = Navigation.BluetoothSettings
    }

    fun onNotFoundClicked() {
        navigationMutableLiveData.value = Navigation.TreadmillInfo
    }

    fun onSpeedSettingsClicked() {
        navigationMutableLiveData.value = Navigation.SpeedSettings
    }

    fun onTreadmillSelected(item: TreadmillListItem) {
        selectedAddress = item.device.address
        // updateTreadmills keeps this choice only while the address is still among the listed
        // treadmills.
        updateTreadmills()
    }

    fun onConnectClicked() {
        // Returns silently when nothing is selected or when the selected treadmill is no longer
        // detected.
        val treadmill = detectedDevices.firstOrNull { it.address == selectedAddress } ?: return
        val device = bluetoothScannerHelper.getDevice(treadmill)
        if (device == null) {
            errorMutableLiveData.value = Error.CONNECT_TO_TREADMILL
            return
        }
        connectLoadingMutableLiveData.value = true
        // Set before connecting, so that status callbacks raised during connectToDevice are
        // accepted by onDeviceStateChanged.
        connectingAddress = treadmill.address
        // The other methods reach this helper again by calling getInstance with connectingAddress.
        BluetoothDeviceHelper.getInstance(treadmill.address).also {
            it.addListener(this)
            it.connectToDevice(device)
        }
    }

    /**
     * Without a treadmill the distance is not measured: a distance training is told to enter it
     * at the end, and a training with several distance segments can't be run.
     */
    fun onSkipClicked() {
        // Order matters. A distance training that cannot run indoors gets the error, not the
        // distance instructions.
        when {
            !canRunWithoutTreadmill -> errorMutableLiveData.value = Error.INVALID_TRAINING_FOR_INDOOR
            isDistanceTraining -> messageMutableLiveData.value = Message.IndoorDistanceInstructions
            else -> navigationMutableLiveData.value = Navigation.RunSession(trainingId, TrainingSessionType.INDOOR, null)
        }
    }

    fun onIndoorDistanceInstructionsConfirmed() {
        navigationMutableLiveData.value = Navigation.RunSession(trainingId, TrainingSessionType.INDOOR, null)
    }

    /**
     * Stopping the belt makes the treadmill ready; its next status then starts the run.
     */
    fun onRestartTreadmillClicked() {
        // Does nothing when no connection attempt is in progress.
        connectingAddress?.let { BluetoothDeviceHelper.getInstance(it).stopDevice() }
    }

    fun onRestartTreadmillCanceled() {
        val address = connectingAddress ?: return
        // The listener is removed before disconnecting, so a disconnect callback caused by this
        // call does not reach onConnectionChanged and raises no connect error.
        stopConnecting()
        BluetoothDeviceHelper.getInstance(address).disconnectFromDevice()
    }

    override fun onDetectedDevicesUpdated(devices: List<BluetoothScannerHelper.BluetoothDevice>) {
        detectedDevices = devices
        updateTreadmills()
    }

    override fun onConnectionChanged(state: BluetoothDeviceHelper.ConnectionState) {
        // Other connection states are ignored. A disconnect outside an attempt also emits the
        // error, because stopConnecting tolerates a null address.
        if (state == BluetoothDeviceHelper.ConnectionState.DISCONNECTED) {
            stopConnecting()
            errorMutableLiveData.value = Error.CONNECT_TO_TREADMILL
        }
    }

    /**
     * The first status after connecting tells whether the belt is idle. A running belt can't be
     * controlled, so the user is asked to restart the treadmill.
     */
    override fun onDeviceStateChanged(isStopped: Boolean) {
        // Statuses that arrive after the attempt has ended are ignored.
        val address = connectingAddress ?: return
        if (!isStopped) {
            // connectingAddress is kept, so the next stopped status, for example after
            // onRestartTreadmillClicked, still starts the run.
            messageMutableLiveData.value = Message.RestartTreadmill
            return
        }
        // The attempt is ended before navigating, so a later status cannot start a second run.
        stopConnecting()
        // This runs without waiting, and its result and errors are dropped.
        DataManager.saveTreadmillHistory(address).subscribeOn(Schedulers.io()).subscribe({}, {})
        navigationMutableLiveData.value = Navigation.RunSession(trainingId, TrainingSessionType.TREADMILL, address)
    }

    /**
     * This screen reacts to neither callback.
     */
    override fun onReconnectionTimeout() {
    }

    override fun onStatsUpdated(stats: BluetoothDeviceHelper.BluetoothDeviceStats) {
    }

    private fun stopConnecting() {
        // The listener is removed while the address is still known, and only then is the address
        // cleared.
        connectingAddress?.let { BluetoothDeviceHelper.getInstance(it).removeListener(this) }
        connectingAddress = null
        connectLoadingMutableLiveData.value = false
    }

    private fun attemptToStartScan() {
        // Recomputed on every attempt. A missing permission wins over Bluetooth being off when
        // choosing the prompt.
        canScan = permissionsHelper.hasLocationPermission() && bluetoothScannerHelper.isBluetoothEnabled
        if (!canScan) {
            canConnectMutableLiveData.value = false
            contentMutableLiveData.value =
                if (!permissionsHelper.hasLocationPermission()) Content.NoLocationPermission else Content.NoBluetooth
        } else {
            bluetoothScannerHelper.startScan()
            updateTreadmills()
        }
    }

    /**
     * Lists the found treadmills whose model is supported. Without a choice of the user, the one
     * connected last is selected.
     */
    private fun updateTreadmills() {
        if (!canScan) return
        // Scanned ids are widened to Long to match supportedDeviceIds.
        val treadmills = detectedDevices.filter { supportedDeviceIds.contains(it.id.toLong()) }
        if (treadmills.none { it.address == selectedAddress }) {
            // For example, with history B then A and listed treadmills A and C, A is selected. If
            // neither is listed, the selection becomes null.
            selectedAddress = lastConnectedAddresses.firstOrNull { address -> treadmills.any { it.address == address } }
        }
        contentMutableLiveData.value = Content.Treadmills(treadmills.map { TreadmillListItem(it, it.address == selectedAddress) })
        canConnectMutableLiveData.value = selectedAddress != null
    }

    sealed class Content {
        class Treadmills(val treadmills: List<TreadmillListItem>) : Content()
        object NoLocationPermission : Content()
        object NoBluetooth : Content()
    }

    enum class Error {
        LOCATION_PERMISSION_DENIED,
        INVALID_TRAINING_FOR_INDOOR,
        CONNECT_TO_TREADMILL
    }

    sealed class Message {
        object IndoorDistanceInstructions : Message()
        object RestartTreadmill : Message()
    }

    sealed class Navigation {
        object Close : Navigation()
        object LocationPermission : Navigation()
        object LocationPermissionSettings : Navigation()
        object BluetoothSettings : Navigation()
        object TreadmillInfo : Navigation()
        object SpeedSettings : Navigation()
        /**
         * deviceAddress is null for indoor runs and holds the treadmill address for treadmill
         * runs.
         */
        class RunSession(val trainingId: Int, val trainingType: TrainingSessionType, val deviceAddress: String?) : Navigation()
    }

    class Factory(
        private val trainingId: Int,
        private val isDistanceTraining: Boolean,
        private val canRunWithoutTreadmill: Boolean,
        private val permissionsHelper: PermissionsHelper,
        private val bluetoothScannerHelper: BluetoothScannerHelper
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always returns this view model through an unchecked cast.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TreadmillsViewModel(trainingId, isDistanceTraining, canRunWithoutTreadmill, permissionsHelper, bluetoothScannerHelper) as T
        }
    }
}
