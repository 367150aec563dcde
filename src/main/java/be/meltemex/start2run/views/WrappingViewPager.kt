/*
 * Makes a ViewPager take the height of its tallest page by measuring every child at the pager's
 * full width with an unconstrained height, then passing a rewritten height spec to the normal
 * ViewPager measure.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager

class WrappingViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    ViewPager(context, attrs) {

    /**
     * The viewpager is made wrap content, based on the maximum height of all the child views measured at the
     * full width of the pager.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMeasureSpecNew: Int
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)

        var maxHeight = 0
        for (child in children) {
            // This pass only reads natural heights; super.onMeasure measures the children again.
            // With no children maxHeight stays 0.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > maxHeight)
                maxHeight = h
        }

        // Example: pages of 200 and 350 px give 350. With an exact height of 300 the pager is
        // exactly 350; in any other mode the spec is AT_MOST 350, whatever size came in.
        if (mode == MeasureSpec.EXACTLY) {
            heightMeasureSpecNew = MeasureSpec.makeMeasureSpec(Math.max(maxHeight, height), MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpecNew = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpecNew)
    }
}
