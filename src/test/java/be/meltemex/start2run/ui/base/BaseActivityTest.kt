/*
 * Checks how a screen reacts to stored tokens it cannot use. With expired tokens, opening the
 * profile-completion screen raises a dialog with the invalid-tokens message. Pressing that
 * dialog's positive button starts the login screen.
 */
package be.meltemex.start2run.ui.base

import android.widget.Button
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.onboarding.activity.LoginActivity
import be.meltemex.start2run.ui.onboarding.activity.CompleteProfileActivity
import be.meltemex.start2run.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BaseActivityTest : AppTest() {

    @Test
    fun invalidTokensShowTheDialogThenLogin() {
        // Both tokens are stored before the activity is built, so the screen starts with them
        // already in place.
        PreferencesHelper.saveAccessToken("expired")
        PreferencesHelper.saveRefreshToken("expired")
        val screen = Robolectric.buildActivity(CompleteProfileActivity::class.java,
            CompleteProfileActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The "" + prefix turns the CharSequence text into a String, so it can compare equal to
        // getString's result.
        assertEquals(screen.getString(R.string.general_error_invalidTokens), "" + ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.textViewMessage).text)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonPositive).performClick()
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it with nextStartedActivity.
        idleUntil { shadowOf(screen.application).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(screen.application).nextStartedActivity.component?.className)
    }
}
