package be.meltemex.start2run.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import be.meltemex.start2run.stubserver.BackendStub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start command (`mvn -B test -Dtest=StartApp`), not a test: starts the backend stand-in and points the app at
 * it, lets Robolectric start the app as Android does (the Application class the manifest names), launches the
 * activity behind the manifest's MAIN/LAUNCHER filter, prints its visible texts and writes it as a PNG under target/,
 * then waits for the screen the splash routes to and shows that one the same way.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        println("Application: ${application.javaClass.name}")
        val launcher = requireNotNull(application.packageManager.getLaunchIntentForPackage(application.packageName)) { "no MAIN/LAUNCHER activity" }
        val splash = launch(launcher) ?: return
        show(splash, 1)

        val deadline = System.currentTimeMillis() + ROUTING_TIMEOUT_MS
        var started: List<Intent> = emptyList()
        while (started.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            started = generateSequence { shadowOf(application).nextStartedActivity }.toList()
        }
        if (started.isEmpty()) {
            println("The start screen routed nowhere within ${ROUTING_TIMEOUT_MS / 1000} s; it now shows:")
            show(splash, 2)
            return
        }
        started.forEach { println("Started: $it") }
        // The last intent is the screen on top.
        launch(started.last())?.let { show(it, 2) }
    }

    private fun launch(intent: Intent): Activity? {
        val className = intent.component?.className ?: return null
        val activityClass = try {
            Class.forName(className).asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("$className is not in the build yet")
            return null
        }
        return Robolectric.buildActivity(activityClass, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun show(activity: Activity, step: Int) {
        val name = activity.javaClass.simpleName
        println("Screen $step: $name")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("  dialog:")
            texts(dialog.window!!.decorView).forEach { println("    $it") }
        }
        repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } // images arrive, transitions end
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-$step-$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.takeIf { it.isNotBlank() } ?: view.hint).map { "${view.javaClass.simpleName}: $it" }
        else -> emptyList()
    }

    companion object {
        private const val ROUTING_TIMEOUT_MS = 20_000L

        /** Runs before Robolectric creates the application, whose ApiManager reads these at init. */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            val baseUrl = BackendStub.start()
            System.setProperty("start2run.apiBaseUrl", baseUrl)
            System.setProperty("start2run.filesBaseUrl", baseUrl)
            println("Backend stand-in: $baseUrl")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = BackendStub.stop()
    }
}
