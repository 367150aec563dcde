// Stand-in for the recyclerview-flexibledivider library (com.yqritc.recyclerviewflexibledivider; not served
// here): vertical dividers to the right of the items of a horizontal list (to the left in a reversed one). Only
// the members the app calls; the drawing is in FlexibleDividerDecoration.
package com.yqritc.recyclerviewflexibledivider

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class VerticalDividerItemDecoration private constructor(builder: Builder) : FlexibleDividerDecoration(builder) {

    override fun dividerBounds(parent: RecyclerView, child: View, size: Int, reversed: Boolean): Rect {
        val params = child.layoutParams as RecyclerView.LayoutParams
        val tx = child.translationX.toInt()
        val left = if (reversed) child.left - params.leftMargin - size + tx else child.right + params.rightMargin + tx
        return Rect(left, parent.paddingTop, left + size, parent.height - parent.paddingBottom)
    }

    override fun setOffset(outRect: Rect, size: Int, reversed: Boolean) {
        if (reversed) outRect.set(size, 0, 0, 0) else outRect.set(0, 0, size, 0)
    }

    override fun applyMargins(bounds: Rect, position: Int, parent: RecyclerView) {}

    override fun thickness(drawable: Drawable) = drawable.intrinsicWidth

    class Builder(context: Context) : FlexibleDividerDecoration.Builder<Builder>(context) {
        fun build(): VerticalDividerItemDecoration = VerticalDividerItemDecoration(this)
    }
}
