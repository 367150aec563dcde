/*
 * Runs the settings list for the logged-in user. The newsletter switch starts checked, and turning
 * it off is saved on the user record. Logging out through the confirmed dialog then opens
 * onboarding and clears both the onboarding flag and the access token. Each step waits for the
 * loading view to hide before it checks state.
 */
package be.meltemex.start2run.ui.settings

import android.view.View
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.onboarding.activity.OnboardingActivity
import be.meltemex.start2run.ui.settings.activity.SettingsListActivity
import be.meltemex.start2run.utils.PreferencesHelper
import com.google.android.material.switchmaterial.SwitchMaterial
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsListActivityTest : AppTest() {

    @Test
    fun newsletterSwitchSavesAndLogoutReturnsToOnboarding() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(SettingsListActivity::class.java, SettingsListActivity.getIntent(app)).setup().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchEmail)
        val loading = activity.findViewById<View>(R.id.viewLoading)
        idleUntil { switch.isChecked && loading.visibility == View.GONE } // the seed user gets the newsletter

        switch.performClick()
        // Waiting for the loading view to hide means the save has ended before the user is read
        // back.
        idleUntil { loading.visibility == View.GONE }
        assertFalse(DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet().receiveNewsletter)

        activity.findViewById<View>(R.id.textViewLogOut).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonPositive).performClick()
        // Polls with peek so the started intent stays queued; the next line takes it with
        // nextStartedActivity.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(PreferencesHelper.getHasSeenOnboarding())
        assertNull(PreferencesHelper.getAccessToken())
    }
}
