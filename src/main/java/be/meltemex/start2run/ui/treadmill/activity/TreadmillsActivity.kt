/*
 * The activity lets the user pick a Bluetooth treadmill before a run and acts as a thin view over
 * TreadmillsViewModel. onCreate reads the training extras, builds the view model with its helpers
 * and observes its LiveData streams. Row clicks, button clicks, permission results, the
 * Bluetooth-enable result and onResume are all passed to the view model, which answers through
 * those streams. Content states become a flat ListItem list for TreadmillAdapter, navigation
 * states become intents or finish(), and errors and messages become dialogs or toasts. Callers
 * should build the launch intent with getIntent so the extra keys match.
 */
package be.meltemex.start2run.ui.treadmill.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.general.model.BluetoothDevicesHeaderListItem
import be.meltemex.start2run.ui.session.activity.RunSessionActivity
import be.meltemex.start2run.ui.settings.activity.SpeedSettingsActivity
import be.meltemex.start2run.ui.treadmill.list.TreadmillAdapter
import be.meltemex.start2run.ui.treadmill.model.TreadmillListItem
import be.meltemex.start2run.ui.treadmill.viewmodel.TreadmillsViewModel
import be.meltemex.start2run.utils.BluetoothScannerHelper
import be.meltemex.start2run.utils.ListDecorationHelper
import be.meltemex.start2run.utils.PermissionsHelper
import be.meltemex.start2run.views.Dialog
import be.nextapps.core.ui.list.ListItem
import be.nextapps.core.ui.views.LoadingButton

/**
 * Implements the adapter's click listener so that taps on list rows come back here and are passed
 * straight to the view model.
 */
class TreadmillsActivity : BaseActivity(), TreadmillAdapter.TreadmillClickListener {

    private lateinit var viewModel: TreadmillsViewModel
    private lateinit var adapter: TreadmillAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treadmills)
        // Missing extras fall back to trainingId 0, isDistanceTraining false and
        // canRunWithoutTreadmill false.
        val trainingId: Int = intent.getIntExtra(EXTRA_TRAINING_ID, 0)
        val isDistanceTraining: Boolean = intent.getBooleanExtra(EXTRA_IS_DISTANCE_TRAINING, false)
        val canRunWithoutTreadmill: Boolean = intent.getBooleanExtra(EXTRA_CAN_RUN_WITHOUT_TREADMILL, false)
        // The helpers take the application context rather than the activity, because the view
        // model keeps them and outlives this activity instance across configuration changes.
        val permissionsHelper: PermissionsHelper = PermissionsHelper(applicationContext)
        val bluetoothScannerHelper: BluetoothScannerHelper = BluetoothScannerHelper(applicationContext)
        val factory: TreadmillsViewModel.Factory = TreadmillsViewModel.Factory(trainingId, isDistanceTraining, canRunWithoutTreadmill, permissionsHelper, bluetoothScannerHelper)
        // On recreation ViewModelProvider returns the existing view model, so the factory and the
        // new helpers are used only the first time.
        viewModel = ViewModelProvider(this, factory).get(TreadmillsViewModel::class.java)
        onViewModelReady(viewModel)
        // These observers are tied to this activity's lifecycle. Updates are delivered only while
        // it is started and stop when it is destroyed.
        viewModel.errorLiveData.observe(this) { error: TreadmillsViewModel.Error -> onErrorOccurred(error) }
        viewModel.messageLiveData.observe(this) { message: TreadmillsViewModel.Message -> onShowMessage(message) }
        viewModel.navigationLiveData.observe(this) { navigation: TreadmillsViewModel.Navigation -> onNavigationRequested(navigation) }
        viewModel.contentLiveData.observe(this) { content: TreadmillsViewModel.Content -> onContentChanged(content) }
        viewModel.canConnectLiveData.observe(this) { canConnect: Boolean -> onCanConnectChanged(canConnect) }
        viewModel.connectLoadingLiveData.observe(this) { loading: Boolean -> onConnectLoadingChanged(loading) }
        // LiveData does not dispatch before onStart, so the adapter is always set before
        // onContentChanged first runs, even though its observer is registered above.
        adapter = TreadmillAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerViewTreadmills).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerViewTreadmills).addItemDecoration(ListDecorationHelper.createTreadmillDecoration(this))
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<LoadingButton>(R.id.buttonConnect).setOnClickListener { viewModel.onConnectClicked() }
        findViewById<Button>(R.id.buttonSkip).setOnClickListener { viewModel.onSkipClicked() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after the settings page or the Bluetooth
        // dialog. This lets the view model recheck permission and Bluetooth state.
        viewModel.onScreenBecameVisible()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the request code is checked. The view model is told that a result arrived, but it
        // does not receive grantResults and must find out the permission state by itself.
        when (requestCode) {
            REQUEST_LOCATION_PERMISSIONS -> {
                viewModel.onLocationPermissionUpdated()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ENABLE_BLUETOOTH -> {
                // Only RESULT_OK is forwarded. If the user declines the Bluetooth prompt, nothing
                // happens here and the view model is not told.
                when (resultCode) {
                    RESULT_OK -> {
                        viewModel.onBluetoothEnabled()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onTreadmillSelected(item: TreadmillListItem) {
        viewModel.onTreadmillSelected(item)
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

    override fun onSpeedSettingsClicked() {
        viewModel.onSpeedSettingsClicked()
    }

    /**
     * Error values that are not listed fall through to the empty else branch and show nothing.
     */
    private fun onErrorOccurred(error: TreadmillsViewModel.Error) {
        when (error) {
            TreadmillsViewModel.Error.LOCATION_PERMISSION_DENIED -> {
                Dialog(this)
                        .setMessage(R.string.alert_locationServicesApp_disabled)
                        .setPositiveButton(R.string.general_openSettings) { viewModel.onPermissionSettingsClicked() }
                        .setNegativeButton(R.string.general_button_cancel)
                        .show()
            }
            TreadmillsViewModel.Error.INVALID_TRAINING_FOR_INDOOR -> {
                Dialog(this)
                        .setMessage(R.string.startRun_alertDistance_blockingMessage)
                        .setPositiveButton(R.string.general_button_ok)
                        .show()
            }
            TreadmillsViewModel.Error.CONNECT_TO_TREADMILL -> {
                showToast(R.string.treadmill_errorUnableToConnect)
            }
            else -> {
            }
        }
    }

    private fun onShowMessage(message: TreadmillsViewModel.Message) {
        // Only these two message types are handled. Any other message is ignored.
        if (message is TreadmillsViewModel.Message.IndoorDistanceInstructions) {
            Dialog(this)
                    .setMessage(message = getString(R.string.startRun_alertDistance_warningMessage, getString(R.string.runSession_done_button)))
                    .setPositiveButton(R.string.general_button_ok) { viewModel.onIndoorDistanceInstructionsConfirmed() }
                    .show()
        } else if (message is TreadmillsViewModel.Message.RestartTreadmill) {
            // Cancelling by the button or by dismissing the dialog calls the same view model
            // method, so both ways count as declining the restart.
            Dialog(this)
                    .setTitle(R.string.treadmill_deviceNotReady_title)
                    .setMessage(R.string.treadmill_deviceNotReady_message)
                    .setPositiveButton(R.string.treadmill_deviceNotReady_buttonRestart) { viewModel.onRestartTreadmillClicked() }
                    .setNegativeButton(R.string.general_button_cancel) { viewModel.onRestartTreadmillCanceled() }
                    .setCancelListener { viewModel.onRestartTreadmillCanceled() }
                    .show()
        }
    }

    private fun onNavigationRequested(navigation: TreadmillsViewModel.Navigation) {
        when (navigation) {
            is TreadmillsViewModel.Navigation.Close -> {
                finish()
            }
            is TreadmillsViewModel.Navigation.LocationPermission -> {
                // Asks for both fine and coarse location. The answer returns through
                // onRequestPermissionsResult with REQUEST_LOCATION_PERMISSIONS.
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQUEST_LOCATION_PERMISSIONS
                )
            }
            is TreadmillsViewModel.Navigation.LocationPermissionSettings -> {
                // Opens this app's details page in system settings, where the user can grant a
                // permission that was denied earlier.
                val intent: Intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", this.packageName ?: "", null)
                )
                startActivity(intent)
            }
            is TreadmillsViewModel.Navigation.BluetoothSettings -> {
                // Shows the system prompt to turn Bluetooth on. The answer comes back to
                // onActivityResult with REQUEST_ENABLE_BLUETOOTH.
                val intent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH)
            }
            is TreadmillsViewModel.Navigation.TreadmillInfo -> {
                startActivity(TreadmillInfoActivity.getIntent(this))
            }
            is TreadmillsViewModel.Navigation.SpeedSettings -> {
                startActivity(SpeedSettingsActivity.getIntent(this))
            }
            is TreadmillsViewModel.Navigation.RunSession -> {
                startActivity(RunSessionActivity.getIntent(this, navigation.trainingId, navigation.trainingType, navigation.deviceAddress))
                // Finishing after starting the run session takes this picker off the back stack,
                // so leaving the session does not return here.
                finish()
            }
        }
    }

    private fun onContentChanged(content: TreadmillsViewModel.Content) {
        // The list is rebuilt from scratch for each content state and always starts with the
        // description row. For example, Treadmills with two devices gives six rows: description,
        // speed settings, header, two treadmills and not-found. NoBluetooth gives two rows.
        val list: ArrayList<ListItem> = ArrayList()
        val labelDescription: String = getString(R.string.treadmill_labelDescription, getString(R.string.app_name))
        list.add(ListItem(TreadmillAdapter.TYPE_DESCRIPTION, labelDescription))
        when (content) {
            is TreadmillsViewModel.Content.NoLocationPermission -> {
                list.add(ListItem(TreadmillAdapter.TYPE_NO_PERMISSION, null))
            }
            is TreadmillsViewModel.Content.NoBluetooth -> {
                list.add(ListItem(TreadmillAdapter.TYPE_NO_BLUETOOTH, null))
            }
            is TreadmillsViewModel.Content.Treadmills -> {
                list.add(ListItem(TreadmillAdapter.TYPE_SPEED_SETTINGS, null))
                val labelDevices: String = getString(R.string.treadmill_labelDevices)
                list.add(ListItem(TreadmillAdapter.TYPE_HEADER, BluetoothDevicesHeaderListItem(labelDevices)))
                // Each treadmill is wrapped with the same view type, so the adapter gets them in
                // the order the view model supplies.
                list.addAll(content.treadmills.map { treadmill: TreadmillListItem ->
                    ListItem(TreadmillAdapter.TYPE_TREADMILL, treadmill)
                })
                list.add(ListItem(TreadmillAdapter.TYPE_NOT_FOUND, null))
            }
        }
        // Replaces the whole adapter data set on every content change.
        adapter.setData(list)
    }

    private fun onCanConnectChanged(canConnect: Boolean) {
        val button: LoadingButton = findViewById(R.id.buttonConnect)
        // GONE removes the button from the layout entirely rather than leaving an empty space.
        button.visibility = if (canConnect) View.VISIBLE else View.GONE
    }

    /**
     * The button's loading state is driven only by the view model, for example while a connection
     * attempt is running.
     */
    private fun onConnectLoadingChanged(loading: Boolean) {
        if (loading) {
            findViewById<LoadingButton>(R.id.buttonConnect).startLoading()
        } else {
            findViewById<LoadingButton>(R.id.buttonConnect).stopLoading()
        }
    }

    companion object {

        /**
         * The request codes route callbacks in onRequestPermissionsResult and onActivityResult, so
         * they must stay different from each other.
         */
        private const val REQUEST_LOCATION_PERMISSIONS: Int = 1
        private const val REQUEST_ENABLE_BLUETOOTH: Int = 2
        /**
         * These keys must match between getIntent and the reads in onCreate.
         */
        private const val EXTRA_TRAINING_ID: String = "trainingId"
        private const val EXTRA_IS_DISTANCE_TRAINING: String = "isDistanceTraining"
        private const val EXTRA_CAN_RUN_WITHOUT_TREADMILL: String = "canRunWithoutTreadmill"

        /**
         * Builds the only supported launch intent and puts in the three extras that onCreate
         * reads.
         */
        fun getIntent(context: Context, trainingId: Int, isDistanceTraining: Boolean, canRunWithoutTreadmill: Boolean): Intent {
            val intent: Intent = Intent(context, TreadmillsActivity::class.java)
            intent.putExtra(EXTRA_TRAINING_ID, trainingId)
            intent.putExtra(EXTRA_IS_DISTANCE_TRAINING, isDistanceTraining)
            intent.putExtra(EXTRA_CAN_RUN_WITHOUT_TREADMILL, canRunWithoutTreadmill)
            return intent
        }
    }
}
