/*
 * Covers three training-plan screens for a user logged in before each test. Scheme selection
 * returns the tapped scheme's id, and training detail lists segments only after a subscription.
 * Training settings returns the training to start. Each result is read from the Robolectric shadow
 * of the screen itself, with no caller screen involved.
 */
package be.meltemex.start2run.ui.trainings

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.model.Training
import be.meltemex.start2run.ui.trainings.activity.SchemeSelectionActivity
import be.meltemex.start2run.ui.trainings.activity.TrainingDetailActivity
import be.meltemex.start2run.ui.trainings.activity.TrainingSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PlanScreensTest : AppTest() {

    /**
     * A getter, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun logInSeedUser() = logIn()

    @Test
    fun pickedSchemeIsHandedBackToTheCaller() {
        val screen = Robolectric.buildActivity(SchemeSelectionActivity::class.java, SchemeSelectionActivity.getIntent(app, 1)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.listSchemes)
        fun row(name: String) = list.children.firstOrNull { it.findViewById<TextView>(R.id.textTitle)?.text == name }
        idleUntil { row("10 km on heart rate") != null }
        row("10 km on heart rate")!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The default 0 would show the extra is missing; 2 is the id this scheme has in the test
        // data.
        assertEquals(2, shadowOf(screen).resultIntent.getIntExtra(SchemeSelectionActivity.RESULT_SCHEME_ID, 0))
    }

    @Test
    fun segmentsAreShownOnlyWithASubscription() {
        val screen = Robolectric.buildActivity(TrainingDetailActivity::class.java, TrainingDetailActivity.getIntent(app, 101, 1)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewTrainingDetail)
        idleUntil { screen.findViewById<TextView>(R.id.textViewTrainingName).text.toString() == "Walk and jog" }
        assertEquals(1, list.adapter!!.itemCount) // only the no-subscription row

        subscribe()
        idleUntil { list.adapter!!.itemCount == 6 } // description, process title and the 4 segments
        // Rows become children only on layout, so the list is measured and laid out in a tall area
        // to make all six rows present before they are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 10000)
        val intensities = list.children.mapNotNull { it.findViewById<TextView>(R.id.textIntensity)?.text?.toString() }.toList()
        assertEquals(4, intensities.size)
        // Rows 0 and 2 match, and so do 1 and 3, so the four segments alternate between two
        // intensities.
        assertEquals(intensities[0], intensities[2])
        assertEquals(intensities[1], intensities[3])
    }

    @Test
    fun startReturnsTheTrainingToStart() {
        val screen = Robolectric.buildActivity(TrainingSettingsActivity::class.java, TrainingSettingsActivity.getIntent(app, 101, 1)).setup().get()
        val start = screen.findViewById<View>(R.id.buttonStartRun)
        idleUntil { start.visibility == View.VISIBLE && screen.findViewById<TextView>(R.id.textViewTrainingName)?.text?.toString() == "Walk and jog" }
        start.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val training = shadowOf(screen).resultIntent.getParcelableExtra<Training>(TrainingSettingsActivity.RESULT_TRAINING_TO_START)
        assertEquals(101, training?.id)
        // The returned Training is parcelled with its segments; 4 matches the segment count the
        // detail screen shows.
        assertEquals(4, training?.segments?.size)
    }
}
