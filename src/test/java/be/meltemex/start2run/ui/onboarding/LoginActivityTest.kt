/*
 * Drives the login screen through field validation, email login, and the Facebook and Apple
 * hand-offs. Each successful path taps a login button and then the positive button of the terms
 * dialog through tapAndAgree. startedScreens then collects the class names of all activities
 * started until at least one exists. Email login of the seed account must lead to both home and
 * subscriptions and leave access and refresh tokens stored. Both social paths must end on the
 * complete-profile screen alone.
 */
package be.meltemex.start2run.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.activity.CompleteProfileActivity
import be.meltemex.start2run.ui.onboarding.activity.LoginActivity
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.views.LabelEditText
import com.facebook.login.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    /**
     * Built as a property, so each test method gets its own set-up activity, as JUnit creates a
     * new test instance per method.
     */
    private val login = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()

    private fun type(id: Int, text: String) = login.findViewById<LabelEditText>(id).setText(text)

    /** Taps a button, then agrees to the terms dialog the login asks for. */
    private fun tapAndAgree(button: Int) {
        login.findViewById<Button>(button).performClick()
        // The terms dialog is looked up right after the click without waiting, so the click must
        // show it at once.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonPositive).performClick()
    }

    private fun startedScreens(): Set<String> {
        val started = mutableSetOf<String>()
        // mapNotNullTo drops intents without a component, and the queue is drained on every pass,
        // so started gathers every screen opened before the condition holds.
        idleUntil { generateSequence { shadowOf(login.application).nextStartedActivity }.mapNotNullTo(started) { it.component?.className }; started.isNotEmpty() }
        return started
    }

    @Test
    fun emptyOrInvalidFieldsAreRefused() {
        type(R.id.editTextEmail, "not-an-email")
        login.findViewById<Button>(R.id.buttonLogIn).performClick()
        // The password is still empty here, so the empty-input message is expected rather than the
        // one for the malformed email.
        assertEquals(login.getString(R.string.login_error_emptyInput), ShadowToast.getTextOfLatestToast())
        type(R.id.editTextPassword, SEED_PASSWORD)
        login.findViewById<Button>(R.id.buttonLogIn).performClick()
        // Once both fields are filled, the malformed email is what gets reported, and neither
        // attempt may leave the terms dialog showing.
        assertEquals(login.getString(R.string.login_error_invalidEmail), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun emailLoginStoresTokensAndRoutesHomeThenToSubscriptions() {
        type(R.id.editTextEmail, SEED_EMAIL)
        type(R.id.editTextPassword, SEED_PASSWORD)
        tapAndAgree(R.id.buttonLogIn)
        // Comparing sets ignores the order in which home and subscriptions were started.
        assertEquals(setOf(HomeTabsActivity::class.java.name, SubscriptionActivity::class.java.name), startedScreens())
        assertNotNull(PreferencesHelper.getAccessToken())
        assertNotNull(PreferencesHelper.getRefreshToken())
    }

    @Test
    fun facebookTokenGoesToSocialLogin() {
        tapAndAgree(R.id.buttonFacebook)
        // The Facebook button starts an activity for result with LoginManager's login action, and
        // the test answers that request itself.
        val handOff = shadowOf(login).nextStartedActivityForResult
        assertEquals(LoginManager.ACTION_LOG_IN, handOff.intent.action)
        // Replying RESULT_OK with an access token extra lets the flow go on to the social login.
        shadowOf(login).receiveResult(handOff.intent, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"))
        // A new social account is not complete yet.
        assertEquals(setOf(CompleteProfileActivity::class.java.name), startedScreens())
    }

    @Test
    fun appleRedirectGoesToSocialLogin() {
        tapAndAgree(R.id.buttonApple)
        // The Apple sign-in is a WebView inside the dialog, found by walking the dialog window's
        // view tree.
        val webView = ShadowDialog.getLatestDialog().window!!.decorView.let { findWebView(it) }!!
        // The URL handed to the client is the configured redirect URI with code c1 and id_token t1
        // in the fragment.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, login.getString(R.string.apple_redirectUri) + "#code=c1&id_token=t1")
        assertEquals(setOf(CompleteProfileActivity::class.java.name), startedScreens())
    }

    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first match among a
     * group's children in child order, or null for any other leaf.
     */
    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
