package be.meltemex.start2run

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.stubserver.BackendStub
import be.meltemex.start2run.ui.onboarding.activity.SubscriptionActivity
import com.android.billingclient.api.StandInStore
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the tests that run the app as it is joined: the backend stand-in runs for each test class and the app's
 * base URLs point at it before Robolectric creates the Application that the manifest names.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @After
    fun resetStore() {
        StandInStore.paid = false
        StandInStore.owned.clear()
    }

    /** Runs the main looper until [condition] holds; background (Rx io) work goes on meanwhile. */
    protected fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** Logs the seed user in through the app's own DataManager, off the main thread as the app's screens do. */
    protected fun logIn() {
        offMain { DataManager.logIn(SEED_EMAIL, SEED_PASSWORD).blockingGet() }
    }

    /** Runs [block] on another thread, as the app runs these calls (Room refuses the main thread). */
    protected fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        kotlin.concurrent.thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /** The subscription screen as the settings open it (manage mode: straight to the bundles), once its pages show. */
    protected fun openBundles(): Pair<ActivityController<SubscriptionActivity>, RecyclerView> {
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java,
            SubscriptionActivity.getIntent(RuntimeEnvironment.getApplication(), manageMode = true)).setup()
        val pages = screen.get().findViewById<ViewPager2>(R.id.viewPagerSubscriptionBundles).getChildAt(0) as RecyclerView
        idleUntil { pages.findViewHolderForAdapterPosition(0) != null }
        return screen to pages
    }

    /** Buys the first bundle through the app's subscription screen, with the store stand-in set to paid as only tests may. */
    protected fun subscribe() {
        StandInStore.paid = true
        val (screen, pages) = openBundles()
        pages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buttonBuySubscription).performClick()
        idleUntil { screen.get().isFinishing }
        // As Android ends a finished screen: its view model no longer follows the user into later tests
        screen.pause().stop().destroy()
    }

    /** The texts of [view] and all views below it. */
    protected fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    companion object {
        const val SEED_EMAIL = "an@example.com"
        const val SEED_PASSWORD = "runner123"
        lateinit var backendUrl: String

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backendUrl = BackendStub.start()
            System.setProperty("start2run.apiBaseUrl", backendUrl)
            System.setProperty("start2run.filesBaseUrl", backendUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = BackendStub.stop()
    }
}
