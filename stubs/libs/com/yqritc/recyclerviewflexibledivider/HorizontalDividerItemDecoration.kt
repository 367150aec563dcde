// Stand-in for the recyclerview-flexibledivider library (com.yqritc.recyclerviewflexibledivider; not served
// here): horizontal dividers below the items of a vertical list (above them in a reversed one), inset by left and
// right margins. Only the members the app calls; the drawing is in FlexibleDividerDecoration.
package com.yqritc.recyclerviewflexibledivider

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HorizontalDividerItemDecoration private constructor(builder: Builder) : FlexibleDividerDecoration(builder) {

    interface MarginProvider {
        fun dividerLeftMargin(position: Int, recyclerView: RecyclerView): Int
        fun dividerRightMargin(position: Int, recyclerView: RecyclerView): Int
    }

    override fun dividerBounds(parent: RecyclerView, child: View, size: Int, reversed: Boolean): Rect {
        val params = child.layoutParams as RecyclerView.LayoutParams
        val ty = child.translationY.toInt()
        val top = if (reversed) child.top - params.topMargin - size + ty else child.bottom + params.bottomMargin + ty
        return Rect(parent.paddingLeft, top, parent.width - parent.paddingRight, top + size)
    }

    override fun setOffset(outRect: Rect, size: Int, reversed: Boolean) {
        if (reversed) outRect.set(0, size, 0, 0) else outRect.set(0, 0, 0, size)
    }

    override fun applyMargins(bounds: Rect, position: Int, parent: RecyclerView) {
        val (left, right) = margins(position, parent)
        bounds.left += left
        bounds.right -= right
    }

    override fun thickness(drawable: Drawable) = drawable.intrinsicHeight

    class Builder(context: Context) : FlexibleDividerDecoration.Builder<Builder>(context) {

        fun marginResId(leftMarginRes: Int, rightMarginRes: Int) = apply {
            leftMargin = context.resources.getDimensionPixelSize(leftMarginRes)
            rightMargin = context.resources.getDimensionPixelSize(rightMarginRes)
        }

        fun marginProvider(provider: MarginProvider) = apply { marginProvider = provider }

        fun build(): HorizontalDividerItemDecoration = HorizontalDividerItemDecoration(this)
    }
}
