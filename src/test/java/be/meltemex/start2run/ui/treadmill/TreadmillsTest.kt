/*
 * Takes a treadmill from discovery to a finished training. With location granted and Bluetooth on,
 * the screen lists the device and connects on tap. It then starts the run screen with the device
 * address and the treadmill session type. The test starts the background training service with a
 * two-segment training and listens on the device helper for the speeds set. Listening ends when
 * the device reports stopped.
 */
package be.meltemex.start2run.ui.treadmill

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.LimitType
import be.meltemex.start2run.model.Segment
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.model.TrainingSessionType
import be.meltemex.start2run.service.TrainingBackgroundService
import be.meltemex.start2run.ui.session.activity.RunSessionActivity
import be.meltemex.start2run.ui.treadmill.activity.TreadmillsActivity
import be.meltemex.start2run.utils.BluetoothDeviceHelper
import be.meltemex.start2run.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A treadmill (the FitShow stand-in) found, connected and run through a training's segments. */
class TreadmillsTest : AppTest() {

    @Test
    fun treadmillFoundConnectedAndRunThroughSegments() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions and adapter state are set before the screen is built, so its setup already
        // sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val screen = Robolectric.buildActivity(TreadmillsActivity::class.java, TreadmillsActivity.getIntent(app, 101, false, true)).setup().get()
        idleUntil { screen.findViewById<TextView>(R.id.textViewTreadmill)?.text == "FS-Treadmill" }
        (screen.findViewById<View>(R.id.textViewTreadmill).parent as View).performClick()
        idleUntil { screen.findViewById<View>(R.id.buttonConnect).isShown }
        screen.findViewById<View>(R.id.buttonConnect).performClick()
        // Uses runUntil rather than idleUntil because the connection's progress depends on
        // advancing the main looper's clock.
        runUntil { screen.isFinishing }
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(RunSessionActivity::class.java.name, started.component?.className)
        val address = started.getStringExtra("deviceAddress")!!
        assertEquals(TrainingSessionType.TREADMILL, started.getSerializableExtra("trainingType"))

        // The run engine, hosted as the run screen starts it, with short segments and no speech.
        PreferencesHelper.saveTrainingInstructionsEnabled(false)
        // Two time-limited segments of 2 each, walking then jogging, so exactly two speed changes
        // are expected, in that order.
        val training = Training(1, "Short", "", 1, LimitType.TIME, 4, LimitType.TIME, 4, 0, null, 0, 0,
            listOf(Segment(1, "walking", LimitType.TIME, 2, IntensityLevel.WALKING, 1), Segment(2, "jogging", LimitType.TIME, 2, IntensityLevel.JOGGING, 2)))
        val speeds = mutableListOf<Float>()
        var stopped = false
        BluetoothDeviceHelper.getInstance(address).addListener(object : BluetoothDeviceHelper.Listener {
            override fun onConnectionChanged(state: BluetoothDeviceHelper.ConnectionState) {}
            override fun onReconnectionTimeout() {}
            // Keeps each new positive speed once, so repeated ticks at one speed and zero readings
            // add nothing.
            override fun onStatsUpdated(stats: BluetoothDeviceHelper.BluetoothDeviceStats) { if (stats.speed > 0 && stats.speed != speeds.lastOrNull()) speeds += stats.speed }
            // Only a stop after some speed was seen counts, so a stopped state before the run
            // starts does not end the wait.
            override fun onDeviceStateChanged(isStopped: Boolean) { stopped = isStopped && speeds.isNotEmpty() }
        })
        // Started directly with create and startCommand, so the engine runs without the run screen
        // itself.
        Robolectric.buildService(TrainingBackgroundService::class.java,
            TrainingBackgroundService.getIntent(app, training, TrainingSessionType.TREADMILL, address)).create().startCommand(0, 1)
        runUntil(30_000) { stopped }
        // The expected list is the stored speed of each intensity in segment order.
        assertEquals(listOf(IntensityLevel.WALKING, IntensityLevel.JOGGING).map { PreferencesHelper.getSpeedForIntensityLevel(it) }, speeds)
    }

    /** Lets the treadmill's ticks (on the main looper's clock) and the engine's timers (real time) run together. */
    private fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) = idleUntil(timeoutMs) {
        // Each poll moves the main looper's clock 20 ms ahead before testing the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }
}
