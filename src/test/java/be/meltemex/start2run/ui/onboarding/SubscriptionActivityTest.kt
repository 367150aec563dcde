/*
 * Checks the subscription screen, whose bundles come from the backend and whose prices come from
 * the store. openBundles yields the screen together with its page list. gateOpen reloads the user
 * before reading the unlocked coach ids from preferences. A purchase tap alone must leave the
 * screen open and the gate shut. The current coach counts as unlocked only after subscribe.
 */
package be.meltemex.start2run.ui.onboarding

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.utils.PreferencesHelper
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SubscriptionActivityTest : AppTest() {

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, hence the
     * !!.
     */
    private fun RecyclerView.pageText(position: Int, id: Int) = findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    /** The gate for starting a non-free training: the current coach is among the unlocked ones, as the user now stands on the backend. */
    private fun gateOpen(): Boolean {
        // The emitted user is ignored; the call is made so the preferences read below match the
        // backend.
        DataManager.getUser().subscribeOn(Schedulers.io()).blockingFirst()
        return PreferencesHelper.getUserUnlockedCoachIds().contains(PreferencesHelper.getCoachId())
    }

    @Test
    fun listsTheBackendBundlesWithTheStorePrices() {
        logIn()
        val (_, pages) = openBundles()
        // Two bundles are expected; only the first page's title and prices are compared.
        assertEquals(2, pages.adapter!!.itemCount)
        assertEquals("Coach Evy", pages.pageText(0, R.id.textViewTitle))
        assertEquals("€4.99", pages.pageText(0, R.id.textViewMonthPrice))
        assertEquals("€39.99", pages.pageText(0, R.id.textViewYearPrice))
    }

    @Test
    fun aPurchaseOpensTheGateOnlyOnceTheStoreHasBeenPaid() {
        logIn()
        val (screen, pages) = openBundles()
        pages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.buttonBuySubscription).performClick()
        idleUntil { true }
        // After the purchase tap, the screen stays open.
        assertFalse(screen.get().isFinishing)
        assertFalse(gateOpen())

        subscribe()
        assertTrue(gateOpen())
    }
}
