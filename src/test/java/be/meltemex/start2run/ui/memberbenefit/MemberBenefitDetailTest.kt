/*
 * Logs in, opens the promotion detail for id 1, then claims the code, copies it and opens the
 * webshop. A row is found by scanning the RecyclerView's attached children for one that holds a
 * copy button. Tapping that row must make the claimed code appear in some row's text. That row's
 * copy button must then put the code on the clipboard. Last, the webshop button must start a VIEW
 * intent for the backend's shop URL, with the same id the intent was built with.
 */
package be.meltemex.start2run.ui.memberbenefit

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.memberbenefit.activity.MemberBenefitDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Promotion detail: claiming the code, copying it and opening the webshop. */
class MemberBenefitDetailTest : AppTest() {

    @Test
    fun claimingShowsTheCodeWhichCopiesAndTheWebshopOpens() {
        logIn()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MemberBenefitDetailActivity::class.java, MemberBenefitDetailActivity.getIntent(app, 1)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewPromotion)
        lateinit var promo: View
        // The row is picked by the presence of buttonCopy, not by position, and promo is assigned
        // inside the condition so the lateinit is set as soon as the condition first holds.
        idleUntil { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.buttonCopy) != null }?.also { promo = it } != null }
        promo.performClick()
        idleUntil { "RUNSHOP-7K2Q" in texts(list) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "RUNSHOP-7K2Q" in texts(it) }.findViewById<View>(R.id.buttonCopy).performClick()
        assertEquals("RUNSHOP-7K2Q", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        activity.findViewById<View>(R.id.buttonWebshop).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The 1 at the end matches the id passed to getIntent above.
        assertEquals("${backendUrl}shop/1", started.dataString)
    }
}
