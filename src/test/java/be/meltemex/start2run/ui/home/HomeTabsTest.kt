/*
 * Each test builds the home tabs activity through launch, which logs in first, and then waits on
 * visible texts or view state. shows is true only when every given string is among the window's
 * texts. Started screens are checked by the class name of the next started intent, and dialogs
 * through ShadowDialog.
 */
package be.meltemex.start2run.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.model.UnsavedRunSession
import be.meltemex.start2run.ui.history.activity.SavedRunOverviewActivity
import be.meltemex.start2run.ui.home.activity.HomeTabsActivity
import be.meltemex.start2run.ui.home.list.ProfileAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home tabs, logged in as the seed user: the home tab with its scheme and coach, the start gates, the profile's run history and the promotions. */
class HomeTabsTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): HomeTabsActivity {
        logIn()
        return Robolectric.buildActivity(HomeTabsActivity::class.java, HomeTabsActivity.getIntent(app)).setup().get()
    }

    private fun shows(activity: HomeTabsActivity, vararg text: String) = texts(activity.window.decorView).containsAll(text.toList())

    @Test
    fun homeTabShowsTheSchemeItsTrainingsAndTheCoachsLatestLine() {
        val activity = launch()
        // The scheme name, the training name and the coach's line must all be on screen at once.
        idleUntil { shows(activity, "Start to run 5 km", "Walk and jog", "Hi An! Ready for Walk and jog?") }
        // The scheme's training list holds exactly three items.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.recyclerViewSchemeTrainings).adapter!!.itemCount)
    }

    @Test
    fun gatesStopAStart() {
        val activity = launch()
        idleUntil { shows(activity, "Walk and jog") }
        // A training without a subscription goes to the subscription screen.
        activity.findViewById<ViewGroup>(R.id.pagerTrainings).findViewById<View>(R.id.buttonStart).performClick()
        // endsWith matches the subscription screen by its simple class name, whatever its package.
        idleUntil { shadowOf(app).nextStartedActivity?.component?.className?.endsWith("SubscriptionActivity") == true }
        // A free run asks for the location permission; denied, a dialog offers the settings.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // The free run's start button is the one in the pager child that has a start button but
        // does not show the first training's name.
        val pager = activity.findViewById<ViewGroup>(R.id.pagerTrainings)
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(R.id.buttonStart) != null && texts(it).none { t -> t == "Walk and jog" } }
            .findViewById<View>(R.id.buttonStart).performClick()
        // Idling lets the click reach the permission request before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // lastRequestedPermission holds the request code and permissions the activity asked for,
        // which the denial below sends straight back.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // Calls the activity's callback directly with the request's own code and permissions,
        // denying through a two-element result array.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        // The dialog must show the string for disabled location services; the safe calls treat a
        // missing dialog as not yet.
        idleUntil { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) }?.contains(app.getString(R.string.alert_locationServicesApp_disabled)) == true }
    }

    @Test
    fun profileTabListsTheSavedRunAndOpensIt() {
        val activity = launch()
        val t0 = System.currentTimeMillis() - 600_000
        // Saves a 2500 m, 900 s run with no training, way points or traces, started ten minutes
        // ago, after the activity exists and before the profile tab opens.
        offMain { DataManager.saveRunSession(UnsavedRunSession(null, 2500f, 900, 2.8f, null, null, 150, true, t0, t0 + 900_000, null, null, null,
            UnsavedRunSession.TYPE_OUTDOOR, emptyList(), emptyMap(), emptyList(), 2, emptyList(), emptyList(), null, null)).blockingGet() }
        activity.findViewById<View>(R.id.buttonTabProfile).performClick()
        lateinit var list: RecyclerView
        // list is set inside the condition, and the && reads it only once findViewById has found
        // the list.
        idleUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewProfile)?.also { list = it } != null && list.adapter!!.itemCount > 0 }
        // the run's row comes after the toolbar, the user card and the header
        idleUntil { (0 until list.adapter!!.itemCount).any { list.adapter!!.getItemViewType(it) == ProfileAdapter.TYPE_HISTORY } }
        // Scrolling to the last position makes the list create a holder for it, since holders
        // exist only for rows in view.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idleUntil { list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)?.itemViewType == ProfileAdapter.TYPE_HISTORY }
        // Clicking the last row's itemView opens the run; the line above ensures this row is a
        // history row.
        list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.performClick()
        idleUntil { shadowOf(app).nextStartedActivity?.component?.className == SavedRunOverviewActivity::class.java.name }
    }

    @Test
    fun challengesTabShowsThePromotionsAndClearsTheBadge() {
        val activity = launch()
        val badge = activity.findViewById<View>(R.id.viewPromotionsBadge)
        // The badge must be visible first, so the later GONE shows that the tab cleared it.
        idleUntil { badge.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.buttonTabChallenges).performClick()
        // Waits for both the promotion text and the hidden badge after switching to the challenges
        // tab.
        idleUntil { shows(activity, "20% off running shoes") && badge.visibility == View.GONE }
    }
}
