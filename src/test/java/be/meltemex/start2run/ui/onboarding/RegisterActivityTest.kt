/*
 * Fills and submits the registration form through fill, which sets all five fields and taps
 * register in one go. The first test walks the checks in order: nothing typed, a malformed email,
 * then mismatched passwords, each with its own toast. The second test submits valid data and
 * agrees to the dialog that follows. It then expects the complete-profile screen and a stored
 * access token, so registering also leaves the user logged in.
 */
package be.meltemex.start2run.ui.onboarding

import android.widget.Button
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.onboarding.activity.CompleteProfileActivity
import be.meltemex.start2run.ui.onboarding.activity.RegisterActivity
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.views.LabelEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RegisterActivityTest : AppTest() {

    private val register = Robolectric.buildActivity(RegisterActivity::class.java, RegisterActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()

    private fun fill(email: String, repeatPassword: String) {
        listOf(R.id.editTextFirstname to "Lien", R.id.editTextLastname to "Claes", R.id.editTextEmail to email,
            R.id.editTextPassword to "secret12", R.id.editTextRepeatPassword to repeatPassword)
            .forEach { (id, text) -> register.findViewById<LabelEditText>(id).setText(text) }
        // The click is part of fill, so every call is a full submit attempt.
        register.findViewById<Button>(R.id.buttonRegister).performClick()
    }

    @Test
    fun fieldChecksRefuseTheInput() {
        // With every field empty, the empty-input message is expected before any other check.
        register.findViewById<Button>(R.id.buttonRegister).performClick()
        assertEquals(register.getString(R.string.register_error_emptyInput), ShadowToast.getTextOfLatestToast())
        // lien.example.com has no @, so it fails the email check while the two passwords still
        // match.
        fill("lien.example.com", "secret12")
        assertEquals(register.getString(R.string.register_error_invalidEmail), ShadowToast.getTextOfLatestToast())
        // A valid email with the repeat field set to other leaves only the password mismatch to
        // report.
        fill("lien@example.com", "other")
        assertEquals(register.getString(R.string.register_error_passwordsDontMatch), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registersThenLogsInAndAsksToCompleteTheProfile() {
        fill("lien@example.com", "secret12")
        // The dialog is pressed without waiting, so it must be up as soon as the form is
        // submitted.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonPositive).performClick()
        // peekNextStartedActivity looks without consuming, so the next line can still take the
        // same intent.
        idleUntil { shadowOf(register.application).peekNextStartedActivity() != null }
        assertEquals(CompleteProfileActivity::class.java.name, shadowOf(register.application).nextStartedActivity.component?.className)
        assertNotNull(PreferencesHelper.getAccessToken())
    }
}
