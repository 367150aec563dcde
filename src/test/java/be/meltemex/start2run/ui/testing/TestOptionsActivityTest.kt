/*
 * Checks the hidden route into the test screens. A long press on the home options button opens the
 * test options screen, whose buttons open the audio and tracking test screens. Each intent is
 * taken from the application's started-activity queue and checked for its target class. It is then
 * built to show that the screen sets up without finishing.
 */
package be.meltemex.start2run.ui.testing

import android.app.Activity
import android.content.Intent
import android.view.View
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TestOptionsActivityTest : AppTest() {

    @Test
    fun longPressOnHomeOptionsOpensTheTestScreens() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomeTabsActivity::class.java, HomeTabsActivity.getIntent(app)).setup().get()
        idleUntil { home.findViewById<View>(R.id.buttonOptions) != null }
        // Drains the queue so the next intent read comes from the long press; count only forces
        // the lazy sequence to run until it yields null.
        generateSequence { shadowOf(app).nextStartedActivity }.count() // what the home tab opened by itself

        home.findViewById<View>(R.id.buttonOptions).performLongClick()
        val options = start(shadowOf(app).nextStartedActivity, TestOptionsActivity::class.java)
        options.findViewById<View>(R.id.button_testAudio).performClick()
        start(shadowOf(app).nextStartedActivity, TestAudioActivity::class.java)
        options.findViewById<View>(R.id.button_testTracking).performClick()
        start(shadowOf(app).nextStartedActivity, TestTrackingActivity::class.java)
    }

    /**
     * Checks the target class before building, so a wrong intent fails with a clear class
     * mismatch.
     */
    private fun <T : Activity> start(intent: Intent, expected: Class<T>): T {
        assertEquals(expected.name, intent.component?.className)
        return Robolectric.buildActivity(expected, intent).setup().get().also { assertFalse(it.isFinishing) }
    }
}
