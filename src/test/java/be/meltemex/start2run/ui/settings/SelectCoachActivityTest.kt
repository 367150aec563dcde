/*
 * Checks that choosing a coach saves it both on the user record and in local preferences. The
 * logged-in user opens the list, waits for the row whose name starts with "Tom", taps it and
 * confirms with the select button. Both stores are read only after the screen finishes.
 */
package be.meltemex.start2run.ui.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.settings.activity.SelectCoachActivity
import be.meltemex.start2run.utils.PreferencesHelper
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SelectCoachActivityTest : AppTest() {

    @Test
    fun selectedCoachIsSavedForTheUser() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(SelectCoachActivity::class.java, SelectCoachActivity.getIntent(app, true)).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.recyclerViewCoaches)
        // Matches by prefix, so extra text after the name still matches; null until the list has
        // bound that row.
        fun row(name: String) = list.children.firstOrNull { it.findViewById<TextView>(R.id.textViewCoach)?.text?.startsWith(name) == true }
        idleUntil { row("Tom") != null }

        row("Tom")!!.performClick()
        activity.findViewById<View>(R.id.buttonSelect).performClick()
        // The wider 20 000 ms limit gives the save time to end, since the screen finishes only
        // after it.
        idleUntil(20_000) { activity.isFinishing }
        assertEquals(1, DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet().coach.id)
        assertEquals(1, PreferencesHelper.getCoachId())
    }
}
