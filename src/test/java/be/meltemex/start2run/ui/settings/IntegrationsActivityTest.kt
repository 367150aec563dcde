/*
 * Drives the integrations screen through connecting Strava and removing it. A logged-in,
 * subscribed user opens the screen with a redirect URI that carries a code and scopes. Once
 * loading ends, the user must hold exactly one integration, of type strava. A tap on that row,
 * confirmed in the dialog, must leave the list empty.
 */
package be.meltemex.start2run.ui.settings

import android.net.Uri
import android.view.View
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.settings.activity.IntegrationsActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

class IntegrationsActivityTest : AppTest() {

    @Test
    fun stravaRedirectConnectsAndDisconnectRemovesIt() {
        logIn()
        // Integrations are for subscribers
        subscribe()
        // Each call blocks on the IO scheduler for a fresh read of the user, so polling it in
        // idleUntil sees the latest stored state; a null list counts as empty.
        fun integrations() = DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet().integrations.orEmpty()

        val app = RuntimeEnvironment.getApplication()
        val redirect = IntegrationsActivity.getIntent(app).setData(Uri.parse("${app.packageName}://localhost?code=abc&scope=read,activity:write"))
        val activity = Robolectric.buildActivity(IntegrationsActivity::class.java, redirect).setup().get()
        val loading = activity.findViewById<View>(R.id.viewLoading)
        // The loading view hides once the redirect is handled, so the user read after this
        // includes the integration.
        idleUntil { loading.visibility != View.VISIBLE }
        assertEquals(listOf("strava"), integrations().map { it.type })

        activity.findViewById<View>(R.id.layoutIntegrationStrava).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonPositive).performClick()
        idleUntil { integrations().isEmpty() }
    }
}
