/*
 * Logs in, opens the chat screen and presses its start button, then waits until the greeting and
 * the offered option appear among the list's texts. It then clicks the layout of the row that
 * holds the option and waits for the coach's reply, which gives the run count and distance.
 */
package be.meltemex.start2run.ui.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.chat.activity.ChatActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Coach chat: asking the coach, then choosing one of the options it offers. */
class ChatTest : AppTest() {

    @Test
    fun askingTheCoachAndChoosingAnOptionGetsItsAnswer() {
        logIn()
        val activity = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewChat)
        activity.findViewById<View>(R.id.buttonStartChat).performClick()
        // Both strings must be present before a row is picked, because the option row is then
        // found as the first list child whose texts contain the option.
        idleUntil { texts(list).containsAll(listOf("What can I do for you, An?", "How am I doing?")) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "How am I doing?" in texts(it) }.findViewById<View>(R.id.layoutOption).performClick()
        idleUntil { "So far you did 0 runs and 0.0 km." in texts(list) }
    }
}
