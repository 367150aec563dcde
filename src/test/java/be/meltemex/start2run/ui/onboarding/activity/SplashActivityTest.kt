/*
 * Starts SplashActivity and checks where it routes under different stored state. routedTo builds
 * it from the package's launch intent and returns the class name of the first activity it starts.
 * That is onboarding on a fresh start, and home once the user is logged in, has seen onboarding
 * and has accepted the terms. A logged-in user without accepted terms must see a dialog first, and
 * accepting it stores the flag. A blocking update entry from a mock files server must show the
 * update message, start no screen, and offer the store link instead.
 */
package be.meltemex.start2run.ui.onboarding.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.BuildConfig
import be.meltemex.start2run.R
import be.meltemex.start2run.api.ApiManager
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.utils.PreferencesHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashActivityTest : AppTest() {

    /**
     * A getter, so each use reads the application as it stands at that moment rather than one
     * captured at construction.
     */
    private val application get() = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity as Android does and waits for the screen it routes to. */
    private fun routedTo(): String? {
        Robolectric.buildActivity(SplashActivity::class.java, application.packageManager.getLaunchIntentForPackage(application.packageName)).setup()
        var next: Intent? = null
        // next is set inside the condition so the consumed intent is kept, and the !! below relies
        // on the wait having ended with a started activity.
        idleUntil { shadowOf(application).nextStartedActivity?.also { next = it } != null }
        return next!!.component?.className
    }

    @Test
    fun freshStartRoutesToOnboarding() {
        assertEquals(OnboardingActivity::class.java.name, routedTo())
    }

    @Test
    fun storedTokensRouteToHome() {
        logIn()
        // Both flags are set so that neither onboarding nor the terms dialog stands before home.
        PreferencesHelper.saveHasSeenOnboarding(true)
        PreferencesHelper.saveUserAcceptedTerms(true)
        assertEquals(HomeTabsActivity::class.java.name, routedTo())
    }

    @Test
    fun storedTokensWithoutAcceptedTermsAskForThemFirst() {
        logIn()
        // Built without an intent, unlike routedTo.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // While the terms dialog is open, no screen has been started.
        assertNull(shadowOf(application).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonPositive).performClick()
        idleUntil { splash.isFinishing }
        // Onboarding comes next because hasSeenOnboarding is never saved in this test.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(application).nextStartedActivity.component?.className)
        assertEquals(true, PreferencesHelper.getUserAcceptedTerms())
    }

    @Test
    fun requiredUpdateShowsTheUpdateMessageAndGoesNoFurther() {
        val files = MockWebServer()
        // The minimum is one above this build's version code, so the blocking entry always applies
        // to the running app.
        files.enqueue(MockResponse().setBody("""[{"platform": "android", "enabled": true, "type": "blocking", "minimumRequiredBuild": ${BuildConfig.VERSION_CODE + 1},
            "appId": "example.runcoach", "message": {"en": "Please update."}}]"""))
        // The property points at the mock server only around ApiManager.init and is set back to
        // backendUrl right after.
        System.setProperty("start2run.filesBaseUrl", files.url("/").toString())
        ApiManager.init(application)
        System.setProperty("start2run.filesBaseUrl", backendUrl)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val message = splash.findViewById<TextView>(R.id.textViewMessageDescription)
        // The message text is empty until the update entry has been handled, so the test waits for
        // it to be filled.
        idleUntil { message.text.isNotEmpty() }
        assertEquals("Please update.", message.text.toString())
        assertEquals(application.getString(R.string.forcedUpdate_titleGeneric), splash.findViewById<TextView>(R.id.textViewMessageTitle).text.toString())
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.buttonUpdate).visibility)
        Thread.sleep(2500) // past the coach exposure time: still no route
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(application).nextStartedActivity)

        splash.findViewById<View>(R.id.buttonUpdate).performClick()
        // The update button opens the market URI for this app's own package name.
        assertEquals("market://details?id=${application.packageName}", shadowOf(application).nextStartedActivity.dataString)
        files.shutdown()
    }
}
