/*
 * Registers a fresh account through DataManager, so a logged-in user who is not yet complete
 * exists, then opens the complete-profile screen. Each test taps one of the screen's two buttons
 * and reads the stored user back. savedUserAfterTapping drains every started activity into a set
 * until the home screen is among them. Only then does it fetch the user, so the assertions see
 * what the screen saved. Each test passes a different email to the registration.
 */
package be.meltemex.start2run.ui.onboarding

import android.widget.Button
import android.widget.CompoundButton
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.onboarding.activity.CompleteProfileActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CompleteProfileActivityTest : AppTest() {

    /** A newly registered (so not yet complete) user, logged in, on the complete-profile screen. */
    private fun openAsNewUser(email: String): CompleteProfileActivity {
        // blockingGet waits for the io-thread result, so the account exists before the activity is
        // built.
        DataManager.register("Lien", "Claes", email, "secret12").subscribeOn(Schedulers.io()).blockingGet()
        return Robolectric.buildActivity(CompleteProfileActivity::class.java, CompleteProfileActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
    }

    private fun savedUserAfterTapping(screen: CompleteProfileActivity, button: Int) = screen.run {
        findViewById<Button>(button).performClick()
        val started = mutableSetOf<String?>()
        // generateSequence pulls nextStartedActivity until it returns null, so each pass empties
        // the queue into started; screens started before home are kept rather than lost, and an
        // intent without a component adds null.
        idleUntil { generateSequence { shadowOf(application).nextStartedActivity }.mapTo(started) { it.component?.className }; HomeTabsActivity::class.java.name in started }
        // blockingFirst takes the first user the stream emits once home has been reached.
        DataManager.getUser().subscribeOn(Schedulers.io()).blockingFirst()
    }

    @Test
    fun saveStoresTheNewsletterChoiceAndGoesHome() {
        val screen = openAsNewUser("save@example.com")
        // Turning the switch on before saving is what the receiveNewsletter assertion depends on.
        screen.findViewById<CompoundButton>(R.id.switchTrainingOverview).isChecked = true
        val user = savedUserAfterTapping(screen, R.id.buttonSave)
        assertTrue(user.completed && user.receiveNewsletter)
    }

    @Test
    fun notNowCompletesTheProfileAndGoesHome() {
        assertTrue(savedUserAfterTapping(openAsNewUser("later@example.com"), R.id.buttonNotNow).completed)
    }
}
