/*
 * Snaps a RecyclerView so that the target item's centre lines up with the centre of the list's
 * padded area. For each axis that can scroll, it works out the signed pixel distance between the
 * item's centre and the area's centre, and the RecyclerView scrolls by that amount. A small
 * private OrientationHelper interface reads sizes from the layout manager and from the view's
 * margins, with one vertical and one horizontal version. Each helper is cached and rebuilt
 * whenever a different layout manager is passed in.
 */
package be.meltemex.start2run.utils

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class CenterSnapHelper : LinearSnapHelper() {

    private interface OrientationHelper {
        val totalSpace: Int
        val startAfterPadding: Int
        fun getDecoratedStart(view: View): Int
        fun getDecoratedMeasurement(view: View): Int
        val layoutManager: RecyclerView.LayoutManager
    }

    private var verticalHelper: OrientationHelper? = null
    private var horizontalHelper: OrientationHelper? = null

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        // out[0] is the x distance and out[1] the y distance; an axis that cannot scroll stays 0.
        val out = IntArray(2)
        out[0] = if (layoutManager.canScrollHorizontally()) distanceToCenter(targetView, getHorizontalHelper(layoutManager)) else 0
        out[1] = if (layoutManager.canScrollVertically()) distanceToCenter(targetView, getVerticalHelper(layoutManager)) else 0
        return out
    }

    private fun distanceToCenter(targetView: View, helper: OrientationHelper): Int {
        // Example: no padding and height 1000 give a centre of 500; an item with top 600 and
        // height 200 has its centre at 700, so the result is 200 and a scroll of 200 brings the
        // item to the centre.
        return helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) / 2 - (helper.startAfterPadding + helper.totalSpace / 2)
    }

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // A helper built for an earlier layout manager would read the wrong sizes, so it is
        // replaced.
        if (verticalHelper == null || verticalHelper?.layoutManager != layoutManager) {
            verticalHelper = VerticalOrientationHelper(layoutManager)
        }
        return verticalHelper!!
    }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (horizontalHelper == null || horizontalHelper?.layoutManager != layoutManager) {
            horizontalHelper = HorizontalOrientationHelper(layoutManager)
        }
        return horizontalHelper!!
    }

    private class VerticalOrientationHelper(override val layoutManager: RecyclerView.LayoutManager) : OrientationHelper {
        override val totalSpace: Int
            get() = layoutManager.height - layoutManager.paddingTop - layoutManager.paddingBottom
        override val startAfterPadding: Int
            get() = layoutManager.paddingTop

        override fun getDecoratedStart(view: View): Int {
            // Children of a RecyclerView carry RecyclerView.LayoutParams, so the cast holds for
            // them.
            val params = view.layoutParams as RecyclerView.LayoutParams
            return view.top - params.topMargin
        }

        override fun getDecoratedMeasurement(view: View): Int {
            val params = view.layoutParams as RecyclerView.LayoutParams
            // Both margins are counted, so the item's margin box is what gets centred.
            return view.measuredHeight + params.topMargin + params.bottomMargin
        }
    }

    private class HorizontalOrientationHelper(override val layoutManager: RecyclerView.LayoutManager) : OrientationHelper {
        override val totalSpace: Int
            get() = layoutManager.width - layoutManager.paddingLeft - layoutManager.paddingRight
        override val startAfterPadding: Int
            get() = layoutManager.paddingLeft

        override fun getDecoratedStart(view: View): Int {
            val params = view.layoutParams as RecyclerView.LayoutParams
            return view.left - params.leftMargin
        }

        override fun getDecoratedMeasurement(view: View): Int {
            val params = view.layoutParams as RecyclerView.LayoutParams
            // The horizontal counterpart of the vertical measurement, counting the left and right
            // margins.
            return view.measuredWidth + params.leftMargin + params.rightMargin
        }
    }
}
