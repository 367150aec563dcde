package be.meltemex.start2run

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.stubserver.BackendStub
import com.android.billingclient.api.StandInStore
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
