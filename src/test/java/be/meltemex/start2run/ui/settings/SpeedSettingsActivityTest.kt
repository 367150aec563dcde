/*
 * Checks that treadmill speeds are saved only when every field is filled. With walking cleared,
 * save shows the incomplete toast and keeps the screen open. Jogging also stays at its default,
 * even though 9.5 was typed. Once walking holds 5.5, save finishes the screen and stores both
 * typed values.
 */
package be.meltemex.start2run.ui.settings

import android.view.View
import android.widget.EditText
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.ui.settings.activity.SpeedSettingsActivity
import be.meltemex.start2run.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class SpeedSettingsActivityTest : AppTest() {

    @Test
    fun speedIsSavedOnlyWhenEveryFieldHoldsOne() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(SpeedSettingsActivity::class.java, SpeedSettingsActivity.getIntent(app)).setup().get()
        val jogging = activity.findViewById<EditText>(R.id.editTextSpeedJogging)
        val walking = activity.findViewById<EditText>(R.id.editTextSpeedWalking)
        // Waits for the fields to be filled from stored speeds first, so the values typed below
        // are the last ones written.
        idleUntil { walking.text.isNotEmpty() }
        jogging.setText("9.5")
        walking.setText("")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.treadmillSettings_errorIncomplete), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Jogging held a valid 9.5 and still was not stored, which shows the save is all or
        // nothing.
        assertEquals(IntensityLevel.JOGGING.defaultSpeedKmH, PreferencesHelper.getSpeedForIntensityLevel(IntensityLevel.JOGGING))

        walking.setText("5.5")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(9.5f, PreferencesHelper.getSpeedForIntensityLevel(IntensityLevel.JOGGING))
        // The exact 9.5f and 5.5f show the typed text is parsed and stored as Float without
        // rounding.
        assertEquals(5.5f, PreferencesHelper.getSpeedForIntensityLevel(IntensityLevel.WALKING))
    }
}
