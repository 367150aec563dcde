package be.meltemex.start2run.ui.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.AppTest
import be.meltemex.start2run.R
import be.meltemex.start2run.ui.chat.activity.ChatActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Coach chat (issue 10): asking the coach, then choosing one of the options it offers. */
class ChatTest : AppTest() {

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Runs [block] on another thread, as the app runs these calls (Room refuses the main thread). */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        kotlin.concurrent.thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun askingTheCoachAndChoosingAnOptionGetsItsAnswer() {
        offMain { logIn() }
        val activity = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewChat)
        activity.findViewById<View>(R.id.buttonStartChat).performClick()
        idleUntil { texts(list).containsAll(listOf("What can I do for you, An?", "How am I doing?")) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "How am I doing?" in texts(it) }.findViewById<View>(R.id.layoutOption).performClick()
        idleUntil { "So far you did 0 runs and 0.0 km." in texts(list) }
    }
}
