/*
 * Exercises the heart-rate monitor screens against Robolectric's Bluetooth shadows. Before each
 * test, the permissions are granted and the LE feature, GPS and the adapter are switched on. One
 * test hands a scan result to every registered scanner callback, picks the listed device and
 * connects it through a shadow GATT that offers the heart-rate service. It then opens an indoor
 * run and pushes a measurement notification that must show on that screen. The other test lets the
 * scan find nothing and follows the not-found button to the info screen.
 */
package be.meltemex.start2run.ui.heartrate

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.ui.heartrate.activity.HeartRateMonitorInfoActivity
import be.meltemex.start2run.ui.heartrate.activity.HeartRateMonitorsActivity
import be.meltemex.start2run.ui.session.activity.RunSessionActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Heart-rate monitors over Bluetooth LE, the platform API fed by Robolectric's Bluetooth shadows. */
class HeartRateMonitorsTest : AppTest() {

    /**
     * Both are getters, so each use reads the current application and default adapter.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun monitorFoundAndConnectedGivesHeartRateToRunningSession() {
        val screen = Robolectric.buildActivity(HeartRateMonitorsActivity::class.java, HeartRateMonitorsActivity.getIntent(app)).setup().get()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Polar H10") }
        // The monitor answers the scan, advertising the heart rate service (0x180D).
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, byteArrayOf(2, 1, 6, 3, 3, 0x0D, 0x18)) as ScanRecord
        // The result goes to every callback the scanner holds; if the screen had not started a
        // scan by this point, nothing would receive it.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(device, record, -50, 0L)) }
        idleUntil { find(screen.window.decorView, "Polar H10") != null }
        (find(screen.window.decorView, "Polar H10")!!.parent as View).performClick()

        val hr = BluetoothGattCharacteristic(uuid(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The characteristic gets the 0x2902 client configuration descriptor, which a client
        // writes to turn on notifications.
        hr.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        // single() requires that clicking the row opened exactly one GATT connection to this
        // device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The service is made discoverable before the connection change is reported, so it is
        // there by the time the connection is announced.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(0x180D), 0).apply { addCharacteristic(hr) })
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)

        // The run screen opens only after the monitor is connected, so the check below covers a
        // reading from the connection made on the monitor screen reaching this later screen.
        val run = Robolectric.buildActivity(RunSessionActivity::class.java,
            RunSessionActivity.getIntent(app, 0, TrainingSessionType.INDOOR, null)).setup().get()
        hr.value = byteArrayOf(0, 72)
        // The notification is delivered by calling the GATT callback directly with the updated
        // characteristic.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, hr)
        // The heart-rate text must be both shown and exactly "72"; text that is set on a hidden
        // view does not count.
        idleUntil { run.findViewById<TextView>(R.id.textViewHeartRate).let { it.isShown && it.text == "72" } }
    }

    @Test
    fun notFoundRowWhenNothingAnswersLeadsToInfo() {
        val screen = Robolectric.buildActivity(HeartRateMonitorsActivity::class.java, HeartRateMonitorsActivity.getIntent(app)).setup().get()
        // The safe call and == true treat a button not yet in the layout as not ready.
        idleUntil { screen.findViewById<View>(R.id.buttonNotFound)?.isShown == true }
        screen.findViewById<View>(R.id.buttonNotFound).performClick()
        idleUntil { true }
        // The started intent is read from the activity's shadow rather than the application's.
        assertEquals(HeartRateMonitorInfoActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    /**
     * Formats a 16-bit assigned number into the Bluetooth base UUID; for example, 0x2A37 gives
     * 00002a37-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(assigned: Int) = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assigned))

    /**
     * Depth-first search for the first shown TextView whose text equals the given string. The
     * sequence stops at the first hit. Hidden groups are still walked, but none of their TextViews
     * match, because isShown also checks ancestors.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }
}
