package be.meltemex.start2run.ui.onboarding

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import be.meltemex.start2run.utils.PreferencesHelper
import com.android.billingclient.api.StandInStore
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SubscriptionActivityTest : AppTest() {

    /** Opens the screen as the settings do (manage mode: straight to the bundles) and waits for the list. */
    private fun openBundles(): Pair<SubscriptionActivity, RecyclerView> {
        // As the login screen does it: off the main thread, where the app keeps its database work.
        DataManager.logIn(SEED_EMAIL, SEED_PASSWORD).subscribeOn(Schedulers.io()).blockingGet()
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java,
            SubscriptionActivity.getIntent(RuntimeEnvironment.getApplication(), manageMode = true)).setup().get()
        val pages = screen.findViewById<ViewPager2>(R.id.viewPagerSubscriptionBundles).getChildAt(0) as RecyclerView
        idleUntil { pages.findViewHolderForAdapterPosition(0) != null }
        return screen to pages
    }

    private fun RecyclerView.pageText(position: Int, id: Int) = findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /** The gate for starting a non-free training: the current coach is among the unlocked ones, as the user now stands on the backend. */
    private fun gateOpen(): Boolean {
        DataManager.getUser().subscribeOn(Schedulers.io()).blockingFirst()
        return PreferencesHelper.getUserUnlockedCoachIds().contains(PreferencesHelper.getCoachId())
    }

    @Test
    fun listsTheBackendBundlesWithTheStorePrices() {
        val (_, pages) = openBundles()
        assertEquals(2, pages.adapter!!.itemCount)
        assertEquals("Coach Evy", pages.pageText(0, R.id.textViewTitle))
        assertEquals("€4.99", pages.pageText(0, R.id.textViewMonthPrice))
        assertEquals("€39.99", pages.pageText(0, R.id.textViewYearPrice))
    }

    @Test
    fun aPurchaseOpensTheGateOnlyOnceTheStoreHasBeenPaid() {
        var (screen, pages) = openBundles()
        pages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.buttonBuySubscription).performClick()
        idleUntil { true }
        assertFalse(screen.isFinishing)
        assertFalse(gateOpen())

        StandInStore.paid = true
        openBundles().let { screen = it.first; pages = it.second }
        pages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.buttonBuySubscription).performClick()
        idleUntil { screen.isFinishing }
        assertTrue(gateOpen())
    }
}
