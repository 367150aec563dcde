/*
 * Checks the round trip from training settings to training selection and back. Settings, opened
 * for training 101 of scheme 1, starts selection for a result. The test builds that screen from
 * the same intent, taps row 02 and feeds the result back to settings. Settings must then show the
 * new training and, after select, save training 102 on the user.
 */
package be.meltemex.start2run.ui.trainings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.trainings.activity.TrainingSelectionActivity
import be.meltemex.start2run.ui.trainings.activity.TrainingSettingsActivity
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TrainingSettingsActivityTest : AppTest() {

    @Test
    fun trainingPickedFromTheSchemeBecomesTheSelectedOne() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val settings = Robolectric.buildActivity(TrainingSettingsActivity::class.java, TrainingSettingsActivity.getIntent(app, 101, 1, true)).setup().get()
        idleUntil { settings.findViewById<TextView>(R.id.textViewTrainingName)?.text?.toString() == "Walk and jog" }

        settings.findViewById<View>(R.id.viewTrainingClickableArea).performClick()
        // Taking the request-for-result entry also keeps its request code, which receiveResult
        // below needs in order to route the result.
        val pickIntent = shadowOf(settings).nextStartedActivityForResult.intent
        assertEquals(TrainingSelectionActivity::class.java.name, pickIntent.component?.className)
        val selection = Robolectric.buildActivity(TrainingSelectionActivity::class.java, pickIntent).setup().get()
        val list = selection.findViewById<ViewGroup>(R.id.listSchemeDetails)
        fun row(number: String) = list.children.firstOrNull { it.findViewById<TextView>(R.id.textNumber)?.text == number }
        idleUntil { row("02") != null }
        row("02")!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)

        // Robolectric does not carry a result between screens by itself, so the result of
        // selection is handed to settings here.
        shadowOf(settings).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(selection).resultIntent)
        idleUntil { settings.findViewById<TextView>(R.id.textViewTrainingName).text.toString() == "Jog longer" }
        settings.findViewById<View>(R.id.buttonSelect).performClick()
        // The loading view hides after the save, so the user read next sees the new selection.
        idleUntil { settings.findViewById<View>(R.id.viewLoading).visibility == View.GONE }
        assertEquals(102, DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet().selectedTraining?.id)
    }
}
