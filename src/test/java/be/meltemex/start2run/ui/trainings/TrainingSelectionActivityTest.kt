/*
 * Checks that clearing a scheme's progress removes the completed mark from its trainings. A
 * completed session for training 101 is posted straight to the backend with the user's bearer
 * token. The selection screen must then show row 01 with the check icon. After the clear-progress
 * menu action is confirmed, the icon must no longer be that check.
 */
package be.meltemex.start2run.ui.trainings

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.trainings.activity.TrainingSelectionActivity
import be.meltemex.start2run.utils.PreferencesHelper
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TrainingSelectionActivityTest : AppTest() {

    @Test
    fun clearingProgressUnmarksCompletedTrainings() {
        logIn()
        // A completed run of the scheme's first training, as the backend holds it after an upload
        val run = """{"distance": 2000, "time": 900, "start_date": "2026-01-05T08:00:00+0000", "type": "outdoor", "training_id": 101, "completed": true}"""
        // Runs synchronously on the test thread, and use closes the response. A failed post stops
        // the test here instead of showing up later as a missing check mark.
        OkHttpClient().newCall(Request.Builder().url(backendUrl + "api/training-session").header("Authorization", "Bearer " + PreferencesHelper.getAccessToken())
            .post(RequestBody.create(MediaType.parse("application/json"), run)).build()).execute().use { assertTrue(it.isSuccessful) }

        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(TrainingSelectionActivity::class.java, TrainingSelectionActivity.getIntent(app, 1, 101)).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.listSchemeDetails)
        // Null while row 01 is not bound, otherwise whether its indicator came from the check
        // drawable; the waits compare to true and to false, so null never passes either.
        fun firstShowsDone() = list.children.firstOrNull { it.findViewById<TextView>(R.id.textNumber)?.text == "01" }
            ?.let { shadowOf(it.findViewById<ImageView>(R.id.imageIndicator).drawable).createdFromResId == R.drawable.ic_check_circle }
        idleUntil { firstShowsDone() == true }

        // The menu handler is called directly, so no toolbar menu needs to be inflated or shown.
        activity.onMenuItemClicked(R.id.action_clear_progress)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonPositive).performClick()
        idleUntil { firstShowsDone() == false }
    }
}
