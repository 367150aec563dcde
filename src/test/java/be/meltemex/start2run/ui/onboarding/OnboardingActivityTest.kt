/*
 * Opens the onboarding screen and taps its close button. The has-seen-onboarding flag must then be
 * stored, and LoginActivity must be the next started activity.
 */
package be.meltemex.start2run.ui.onboarding

import android.widget.ImageButton
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.onboarding.activity.LoginActivity
import be.meltemex.start2run.ui.onboarding.activity.OnboardingActivity
import be.meltemex.start2run.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class OnboardingActivityTest : AppTest() {

    @Test
    fun closingIsRememberedAndLeadsToLogin() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, OnboardingActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        onboarding.findViewById<ImageButton>(R.id.buttonClose).performClick()
        // The condition is true at once, so this only gives pending work a turn before the checks;
        // it waits for no specific state.
        idleUntil { true }
        assertTrue(PreferencesHelper.getHasSeenOnboarding())
        assertEquals(LoginActivity::class.java.name, shadowOf(onboarding.application).nextStartedActivity.component?.className)
    }
}
