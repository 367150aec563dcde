/*
 * Opens the audio settings screen, picks the 10-minute speech interval, turns status updates off
 * and saves. Turning the switch off must hide the interval group. After saving, the preferences
 * must hold status updates off and interval 10, with training instructions still on, even though
 * the interval group was hidden.
 */
package be.meltemex.start2run.ui.settings

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.settings.activity.AudioSettingsActivity
import be.meltemex.start2run.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class AudioSettingsActivityTest : AppTest() {

    @Test
    fun chosenIntervalAndStatusUpdatesAreSaved() {
        val activity = Robolectric.buildActivity(AudioSettingsActivity::class.java,
            AudioSettingsActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        val dropdown = activity.findViewById<AutoCompleteTextView>(R.id.dropdownSpeechInterval)
        // The adapter's fourth row is inflated as a fresh view and clicked.
        dropdown.adapter.getView(3, null, FrameLayout(activity)).performClick() // 10 minutes
        // getQuantityString with quantity 10 and argument 10 gives the exact text the dropdown
        // must show for the chosen row.
        idleUntil { dropdown.text.toString() == activity.resources.getQuantityString(R.plurals.speechInterval, 10, 10) }
        activity.findViewById<View>(R.id.switchStatusUpdates).performClick() // on by default
        // The switch was on, so this one click turns status updates off and the interval group
        // must be gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.groupSpeechInterval).visibility)

        activity.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { activity.isFinishing }
        assertFalse(PreferencesHelper.getStatusUpdates())
        assertEquals(10, PreferencesHelper.getSpeechInterval())
        assertTrue(PreferencesHelper.getTrainingInstructionsEnabled())
    }
}
