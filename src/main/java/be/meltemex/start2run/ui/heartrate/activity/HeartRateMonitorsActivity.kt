/*
 * Lets the user choose a heart rate monitor by showing a list built from the view model's content
 * state and passing every click, permission result and activity result on to that view model. In
 * onCreate the view model is built with the flag from the launching intent, and four LiveData
 * streams are observed: back button visibility, content, errors and navigation. Content becomes a
 * flat list of typed ListItems, errors become dialogs or a toast, and navigation events become
 * permission requests, settings screens or finishing. System results return through the request
 * codes in the companion object, and each resume notifies the view model through
 * onScreenBecameVisible.
 */
package be.meltemex.start2run.ui.heartrate.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.general.model.BluetoothDevicesHeaderListItem
import be.meltemex.start2run.ui.heartrate.list.HeartRateMonitorsAdapter
import be.meltemex.start2run.ui.heartrate.model.HeartRateMonitorListItem
import be.meltemex.start2run.ui.heartrate.viewmodel.HeartRateMonitorsViewModel
import be.meltemex.start2run.ui.heartrate.viewmodel.HeartRateMonitorsViewModel.Content
import be.meltemex.start2run.ui.heartrate.viewmodel.HeartRateMonitorsViewModel.Error
import be.meltemex.start2run.ui.heartrate.viewmodel.HeartRateMonitorsViewModel.Navigation
import be.meltemex.start2run.utils.BLEConnectionHelper
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem
import be.nextapps.core.ui.views.LoadingButton

@SuppressWarnings("MagicNumber")
class HeartRateMonitorsActivity : BaseActivity(), HeartRateMonitorsAdapter.HeartRateMonitorClickListener {

    private lateinit var viewModel: HeartRateMonitorsViewModel

    private lateinit var adapter: HeartRateMonitorsAdapter

    companion object {
        /**
         * Key of the boolean extra written by getIntent and read in onCreate with a default of
         * false, so an intent without it behaves as if the flag were false.
         */
        private const val EXTRA_OPENED_FROM_OTHER_SETTING = "openedFromOtherSetting"

        /**
         * Request codes must stay distinct, because onRequestPermissionsResult and
         * onActivityResult decide what to do only by comparing against them; any other code goes
         * to the superclass.
         */
        private const val REQUEST_LOCATION_PERMISSIONS = 1

        private const val REQUEST_ENABLE_BLUETOOTH = 2

        private const val REQUEST_ENABLE_GPS = 3

        private const val REQUEST_INFO_SCREEN = 4

        /**
         * Creates the intent for this [BaseActivity]
         * @param context the context that will start this activity
         * @return the created intent
         */
        fun getIntent(context: Context, openedFromOtherSetting: Boolean = false): Intent {
            val intent = Intent(context, HeartRateMonitorsActivity::class.java)
            intent.putExtra(EXTRA_OPENED_FROM_OTHER_SETTING, openedFromOtherSetting)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_heart_rate_monitors)

        val openedFromOtherSetting = intent.getBooleanExtra(EXTRA_OPENED_FROM_OTHER_SETTING, false)

        // ViewModelProvider returns the existing view model after a configuration change, so the
        // factory and its arguments are used only when the view model is first created.
        viewModel = ViewModelProvider(
            this,
            HeartRateMonitorsViewModel.Factory(
                openedFromOtherSetting,
                PermissionsHelper(applicationContext),
                BLEConnectionHelper.getInstance()
            )
        ).get(HeartRateMonitorsViewModel::class.java)

        onViewModelReady(viewModel)

        // These observers are registered before the adapter exists, which works because LiveData
        // delivers values only once the activity is started, after onCreate has finished.
        viewModel.backButtonVisibleLiveData.observe(this, Observer { onBackButtonVisibleChanged(it) })
        viewModel.contentLiveData.observe(this, Observer { onContentChanged(it) })
        viewModel.errorLiveData.observe(this, Observer { onErrorOccurred(it) })
        viewModel.navigationLiveData.observe(this, Observer { onNavigationRequested(it) })

        adapter = HeartRateMonitorsAdapter(this)

        findViewById<RecyclerView>(R.id.recyclerViewHeartRateMonitors).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewHeartRateMonitors).addItemDecoration(
            ListDecorationHelper.createHeartRateMonitorDecoration(this)
        )

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { viewModel.onBackClicked() }
        findViewById<LoadingButton>(R.id.buttonSave).setOnClickListener { viewModel.onSaveClicked() }
    }

    /**
     * Super is not called, so pressing back never finishes the activity directly; the view model
     * decides and answers through a navigation event.
     */
    override fun onBackPressed() {
        viewModel.onBackClicked()
    }

    /**
     * Called when the visibility of the back button changes
     * @param visible flag that indicates if the back button is visible
     */
    private fun onBackButtonVisibleChanged(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        findViewById<ImageButton>(R.id.buttonBack)
            .visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Called when the content of the users heart rate monitor list changes
     * @param content the updated [HeartRateMonitorsViewModel.Content]
     */
    private fun onContentChanged(content: HeartRateMonitorsViewModel.Content) {
        // Rows are rebuilt from scratch on every content change: the description always comes
        // first, then rows for exactly one of the three content states. For example, a connected
        // device plus two found monitors gives seven rows: description, "your device" header, the
        // connected monitor, "devices" header, the two monitors and the not-found row.
        val data: MutableList<ListItem> = mutableListOf()

        val description = getString(R.string.heartRateMonitors_labelDescription)
        data.add(ListItem(HeartRateMonitorsAdapter.TYPE_DESCRIPTION, description))

        when (content) {
            is Content.NoLocationPermission -> {
                // The payload is null because the row type alone decides what the adapter shows.
                data.add(ListItem(HeartRateMonitorsAdapter.TYPE_NO_PERMISSION, null))
            }
            is Content.NoBluetooth -> {
                data.add(ListItem(HeartRateMonitorsAdapter.TYPE_NO_BLUETOOTH, null))
            }
            is Content.HeartRateMonitors -> {
                // The "your device" section appears only when a device is connected; otherwise the
                // list starts straight with the available-devices header.
                if (content.connectedDevice != null) {
                    val headerConnected = getString(R.string.heartRateMonitors_labelYourDevice)
                    data.add(
                        ListItem(
                            HeartRateMonitorsAdapter.TYPE_HEADER,
                            BluetoothDevicesHeaderListItem(headerConnected)
                        )
                    )
                    data.add(ListItem(HeartRateMonitorsAdapter.TYPE_HEART_RATE_MONITOR, content.connectedDevice))
                }

                val headerAvailable = getString(R.string.heartRateMonitors_labelDevices)
                // The scanning state is passed as the header's second argument, so the
                // available-devices header reflects whether a scan is running.
                val searching = content.isScanning
                data.add(
                    ListItem(
                        HeartRateMonitorsAdapter.TYPE_HEADER,
                        BluetoothDevicesHeaderListItem(headerAvailable, searching)
                    )
                )

                val bluetoothDevices = content.heartRateMonitors.map {
                    ListItem(
                        HeartRateMonitorsAdapter.TYPE_HEART_RATE_MONITOR,
                        it
                    )
                }

                data.addAll(bluetoothDevices)
                // The not-found row is always added after the monitors, even when no monitors were
                // found, so the user can always reach the info screen.
                data.add(ListItem(HeartRateMonitorsAdapter.TYPE_NOT_FOUND, null))
            }
        }

        // Update list items
        adapter.setData(data)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the app settings screen, which is opened
        // with plain startActivity and so produces no result callback; this call is then the view
        // model's only signal.
        viewModel.onScreenBecameVisible()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults is never inspected; the view model is notified whether the user granted or
        // denied the location permissions.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            viewModel.onLocationPermissionUpdated()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ENABLE_BLUETOOTH -> {
                // A cancelled Bluetooth prompt is ignored here, so the view model hears only about
                // success.
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.onBluetoothEnabled()
                }
            }
            REQUEST_ENABLE_GPS -> {
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.onGPSEnabled()
                }
            }
            REQUEST_INFO_SCREEN -> {
                // The safe call makes a null result intent count as false. The "close" key is the
                // same one this activity writes in the CloseFlow branch.
                if (data?.getBooleanExtra("close", false) == true) {
                    viewModel.onCloseScreenResultReceived()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * The four adapter callbacks below pass straight to the matching view model methods without
     * any logic of their own.
     */
    override fun onHeartRateMonitorSelected(heartRateMonitorListItem: HeartRateMonitorListItem) {
        viewModel.onHeartRateMonitorSelected(heartRateMonitorListItem)
    }

    override fun onNotFoundClicked() {
        viewModel.onNotFoundClicked()
    }

    override fun onShowPermissionClicked() {
        viewModel.onGrantLocationPermissionClicked()
    }

    override fun onBluetoothSettingsClicked() {
        viewModel.onEnableBluetoothClicked()
    }

    /**
     * Called when an error occurs while using the view model.
     * @param error the [HeartRateMonitorsViewModel.Error] describing the error.
     */
    private fun onErrorOccurred(error: Error) {
        // Each dialog button reports back to the view model, which decides the next step. Only a
        // failed connection gets a toast instead of a dialog.
        when (error) {
            Error.LOCATION_PERMISSION_DENIED -> {
                Dialog(this)
                    .setMessage(R.string.alert_locationServicesApp_disabled)
                    .setPositiveButton(R.string.general_openSettings) {
                        viewModel.onPermissionSettingsClicked()
                    }
                    .setNegativeButton(R.string.general_button_cancel) {
                        viewModel.onLocationPermissionCancelClicked()
                    }
                    .show()
            }
            Error.CONNECT_TO_HEART_RATE_MONITOR -> {
                showToast(R.string.heartRateMonitors_errorUnableToConnect)
            }
            Error.GPS_OFF -> {
                Dialog(this)
                    .setMessage(R.string.alert_gpsOff)
                    .setPositiveButton(R.string.general_openSettings) {
                        viewModel.onGPSSettingsClicked()
                    }
                    .setNegativeButton(R.string.general_button_cancel) {
                        viewModel.onGpsOffCancelClicked()
                    }
                    .show()
            }
            // This dialog offers only a close button, with no cancel option.
            Error.NO_BLE_SUPPORT -> {
                Dialog(this)
                    .setMessage(R.string.alert_noBLESupport)
                    .setPositiveButton(R.string.general_close) {
                        viewModel.onNoBleSupportCloseClicked()
                    }
                    .show()
            }
        }
    }

    /**
     * Called when a navigation event should be handled
     * @param navigation the [HeartRateMonitorsViewModel.Navigation] describing the event to handle
     */
    private fun onNavigationRequested(navigation: Navigation) {
        when (navigation) {
            is Navigation.LocationPermission -> {
                // Fine and coarse location are requested together; the answer arrives in
                // onRequestPermissionsResult under REQUEST_LOCATION_PERMISSIONS.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), REQUEST_LOCATION_PERMISSIONS
                )
            }
            is Navigation.LocationPermissionSettings -> {
                // Opens this app's system details page through a URI of the form
                // package:<packageName>, where the user can grant the permission by hand.
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName ?: "", null)
                    )
                )
            }
            is Navigation.BluetoothSettings -> {
                // Shows the system prompt to turn Bluetooth on; onBluetoothEnabled runs only if it
                // returns RESULT_OK.
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BLUETOOTH
                )
            }
            is Navigation.GPSSettings -> {
                // Opens the system location settings; onGPSEnabled runs only if they return
                // RESULT_OK.
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    REQUEST_ENABLE_GPS
                )
            }
            is Navigation.HeartRateMonitorInfo -> {
                // Started for a result so that a "close" extra from the info screen can close this
                // screen too, through onCloseScreenResultReceived.
                startActivityForResult(
                    HeartRateMonitorInfoActivity.getIntent(
                        this,
                        navigation.openedFromOtherSetting
                    ),
                    REQUEST_INFO_SCREEN
                )
            }

            is Navigation.CloseScreen -> {
                // No result is set, so the caller receives RESULT_CANCELED without a close flag
                // and stays open.
                finish()
            }
            is Navigation.CloseFlow -> {
                // Returns RESULT_CANCELED with close set to true, so a caller that checks this
                // extra, as this activity does for the info screen, also closes, and the whole
                // flow unwinds.
                val intent = Intent()
                intent.putExtra("close", true)

                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        }
    }

}
