/*
 * With no user logged in, opens the forgot-password screen, sends a reset request for the seed
 * email and confirms the dialog that appears. The activity must be finishing right after the
 * dialog's positive button is tapped, with no further waiting.
 */
package be.meltemex.start2run.ui.onboarding

import android.widget.Button
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.onboarding.activity.ForgotPasswordActivity
import be.meltemex.start2run.views.LabelEditText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

class ForgotPasswordActivityTest : AppTest() {

    @Test
    fun theLinkIsRequestedAndConfirmed() {
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java, ForgotPasswordActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        screen.findViewById<LabelEditText>(R.id.editTextEmail).setText(SEED_EMAIL)
        screen.findViewById<Button>(R.id.buttonSend).performClick()
        // The click alone does not leave the dialog showing, so the test waits until the latest
        // dialog is shown before pressing its button.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonPositive).performClick()
        assertTrue(screen.isFinishing)
    }
}
