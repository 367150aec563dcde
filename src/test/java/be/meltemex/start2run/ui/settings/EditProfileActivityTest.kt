/*
 * Logs in, opens profile editing and waits until the stored first name An is shown and loading has
 * ended. A save with a body weight of 350 must be refused with a toast, and the screen must stay
 * open. A photo URI is then registered with the shadow content resolver and handed to the view
 * model as a picker result. Once the avatar URL ends with the photo's file name, a save with 64.5
 * must close the screen and store the new name, the new weight and an avatar.
 */
package be.meltemex.start2run.ui.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModelProvider
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.ui.settings.activity.EditProfileActivity
import be.meltemex.start2run.ui.settings.viewmodel.EditProfileViewModel
import be.meltemex.start2run.views.LabelEditText
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

class EditProfileActivityTest : AppTest() {

    @Test
    fun savesProfileWithAvatarAndRefusesTooHighWeight() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java, EditProfileActivity.getIntent(app, true)).setup().get()
        val firstName = activity.findViewById<LabelEditText>(R.id.labelEditTextFirstName)
        val weight = activity.findViewById<LabelEditText>(R.id.labelEditTextBodyWeight)
        // Both must hold, so the fields are edited only after the profile has loaded.
        idleUntil { firstName.text.toString() == "An" && activity.findViewById<View>(R.id.viewLoading).visibility == View.GONE }

        firstName.setText("Anna")
        weight.setText("350")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        // The toast is checked right after the click, with no wait, so the weight check happens
        // within the click.
        assertEquals(app.getString(R.string.editProfile_bodyWeight_tooHigh_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A picked photo, as the document picker hands it back
        val photo = Uri.parse("content://photos/avatar.jpg")
        // The resolver will hand these three bytes back for the photo URI.
        shadowOf(app.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // Keyed on the activity as owner, so this returns the view model the screen itself uses.
        val viewModel = ViewModelProvider(activity)[EditProfileViewModel::class.java]
        viewModel.processPickerResult(Intent().setData(photo))
        // The picker result is taken as processed once the avatar URL ends with the picked file's
        // name.
        idleUntil { viewModel.avatarLiveDataWrapper.value?.url?.endsWith("avatar.jpg") == true }
        weight.setText("64.5")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { activity.isFinishing }

        val user = DataManager.getUserOnce().subscribeOn(Schedulers.io()).blockingGet()
        assertEquals("Anna", user.firstName)
        // 64.5 passes the weight check that refused 350, and it is stored as a Float.
        assertEquals(64.5f, user.bodyWeight)
        assertNotNull(user.avatar)
    }
}
