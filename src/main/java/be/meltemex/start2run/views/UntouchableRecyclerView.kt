/*
 * Blocks user input on a RecyclerView while recyclerEnabled is false, its initial value, and hands
 * every event to the normal RecyclerView handling once it is true. The flag is read on each event,
 * so a change applies from the next event.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * This is a recycler view that can be enabled/disabled by just setting a property.
 */
class UntouchableRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var recyclerEnabled = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // False leaves the touch unconsumed, so the list does not scroll and the event goes back
        // to the parent.
        return if (recyclerEnabled) super.onTouchEvent(event) else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Never intercepting lets item views still receive their own touches while scrolling is
        // off.
        return if (recyclerEnabled) super.onInterceptTouchEvent(event) else false
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        // Drag and trackball events are reported as handled while disabled, so they are swallowed.
        return if (recyclerEnabled) super.onDragEvent(event) else true
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return if (recyclerEnabled) super.onTrackballEvent(event) else true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (isKeyAllowed(keyCode)) super.onKeyDown(keyCode, event) else true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (isKeyAllowed(keyCode)) super.onKeyUp(keyCode, event) else true
    }

    /**
     * While disabled, only center, space, enter and numpad enter are swallowed; arrow and other
     * keys still reach RecyclerView.
     */
    private fun isKeyAllowed(keyCode: Int): Boolean = recyclerEnabled || (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER)
}
