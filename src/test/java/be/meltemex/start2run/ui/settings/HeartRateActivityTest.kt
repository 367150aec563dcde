/*
 * Logs in, opens the heart-rate settings and waits for the automatic-zones switch to be on and
 * loading to end. It then turns the switch off to use manual zones. The local zones function fills
 * the five zone views in order from ten numbers, read as min and max pairs. A set with a gap
 * between the first two zones must be refused with a dialog, leaving no zones stored. A set where
 * each zone starts right after the previous one must be saved, with the second pair stored as
 * extensive and the fifth as resistance.
 */
package be.meltemex.start2run.ui.settings

import android.view.View
import android.widget.TextView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.settings.activity.HeartRateActivity
import be.meltemex.start2run.views.LabelEditText
import com.google.android.material.switchmaterial.SwitchMaterial
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

class HeartRateActivityTest : AppTest() {

    @Test
    fun manualZonesMustFollowOneAnother() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(HeartRateActivity::class.java, HeartRateActivity.getIntent(app, true)).setup().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchAutoHeartRateZones)
        idleUntil { switch.isChecked && activity.findViewById<View>(R.id.viewLoading).visibility == View.GONE }
        switch.performClick() // manual zones

        // Zone i takes bpm[2 * i] as min and bpm[2 * i + 1] as max; for the endurance view i is 1,
        // so it gets bpm[2] and bpm[3].
        fun zones(vararg bpm: Int) = listOf(R.id.viewHeartRateRecovery, R.id.viewHeartRateEndurance, R.id.viewHeartRateIntensive,
            R.id.viewHeartRateInterval, R.id.viewHeartRateResistance).forEachIndexed { i, zone ->
            val view = activity.findViewById<View>(zone)
            view.findViewById<LabelEditText>(R.id.labelEditTextMinBpm).setText(bpm[2 * i].toString())
            view.findViewById<LabelEditText>(R.id.labelEditTextMaxBpm).setText(bpm[2 * i + 1].toString())
        }
        // Recovery ends at 120 and endurance starts at 125, leaving 121 to 124 uncovered.
        zones(100, 120, 125, 140, 141, 160, 161, 180, 181, 200) // a gap after recovery
        activity.findViewById<View>(R.id.buttonSave).performClick()
        assertEquals(app.getString(R.string.editHeartRate_HeartBeatZones_invalid_error),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewMessage).text.toString())
        assertFalse(activity.isFinishing)
        // After the refused save the user still has no zones at all.
        assertNull(DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet().heartbeatZones)

        // Each zone now starts one above the previous maximum.
        zones(100, 120, 121, 140, 141, 160, 161, 180, 181, 200)
        activity.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { activity.isFinishing }
        val saved = DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet().heartbeatZones!!
        // The endurance view's pair is stored under extensive.
        assertEquals(listOf(121, 140), saved.extensive)
        assertEquals(listOf(181, 200), saved.resistance)
    }
}
