// Stand-in for the recyclerview-flexibledivider library (com.yqritc.recyclerviewflexibledivider; not served
// here): the shared part of Horizontal/VerticalDividerItemDecoration. It leaves a gap after each item and draws
// the divider in it, with the colour, size, drawable, margins and visibility that the builder or its providers
// give per adapter position. Only the members the app calls.
package com.yqritc.recyclerviewflexibledivider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class FlexibleDividerDecoration internal constructor(private val builder: Builder<*>) : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    /** The divider's rectangle in the gap after child, before margins; size is its thickness. */
    internal abstract fun dividerBounds(parent: RecyclerView, child: View, size: Int, reversed: Boolean): Rect

    internal abstract fun setOffset(outRect: Rect, size: Int, reversed: Boolean)

    internal abstract fun applyMargins(bounds: Rect, position: Int, parent: RecyclerView)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (hasDivider(position, parent)) setOffset(outRect, size(position, parent), isReversed(parent))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (!hasDivider(position, parent)) continue
            val bounds = dividerBounds(parent, child, size(position, parent), isReversed(parent))
            applyMargins(bounds, position, parent)
            val drawable = builder.drawableProvider?.invoke(position, parent)
            if (drawable != null) {
                drawable.bounds = bounds
                drawable.draw(c)
            } else {
                paint.color = builder.colorProvider?.invoke(position, parent) ?: builder.color
                c.drawRect(bounds, paint)
            }
        }
    }

    private fun hasDivider(position: Int, parent: RecyclerView): Boolean {
        val count = parent.adapter?.itemCount ?: 0
        if (position == RecyclerView.NO_POSITION || (!builder.showLastDivider && position >= count - 1)) return false
        return builder.visibilityProvider?.invoke(position, parent) ?: true
    }

    private fun size(position: Int, parent: RecyclerView): Int =
        builder.sizeProvider?.invoke(position, parent)
            ?: builder.size
            ?: builder.drawableProvider?.invoke(position, parent)?.let { thickness(it) }
            ?: DEFAULT_SIZE

    internal abstract fun thickness(drawable: Drawable): Int

    internal fun margins(position: Int, parent: RecyclerView): Pair<Int, Int> =
        builder.marginProvider?.let { it.dividerLeftMargin(position, parent) to it.dividerRightMargin(position, parent) }
            ?: (builder.leftMargin to builder.rightMargin)

    private fun isReversed(parent: RecyclerView) = (parent.layoutManager as? LinearLayoutManager)?.reverseLayout == true

    @Suppress("UNCHECKED_CAST")
    abstract class Builder<B : Builder<B>>(internal val context: Context) {
        internal var color = 0
        internal var size: Int? = null
        internal var leftMargin = 0
        internal var rightMargin = 0
        internal var showLastDivider = false
        internal var colorProvider: ((Int, RecyclerView) -> Int)? = null
        internal var sizeProvider: ((Int, RecyclerView) -> Int)? = null
        internal var drawableProvider: ((Int, RecyclerView) -> Drawable)? = null
        /** Returns whether the divider after the item at a position shows. */
        internal var visibilityProvider: ((Int, RecyclerView) -> Boolean)? = null
        internal var marginProvider: HorizontalDividerItemDecoration.MarginProvider? = null

        fun colorResId(colorRes: Int): B = apply { color = ContextCompat.getColor(context, colorRes) } as B

        fun sizeResId(sizeRes: Int): B = apply { size = context.resources.getDimensionPixelSize(sizeRes) } as B

        fun colorProvider(provider: (position: Int, parent: RecyclerView) -> Int): B = apply { colorProvider = provider } as B

        fun sizeProvider(provider: (position: Int, parent: RecyclerView) -> Int): B = apply { sizeProvider = provider } as B

        fun drawableProvider(provider: (position: Int, parent: RecyclerView) -> Drawable): B =
            apply { drawableProvider = provider } as B

        fun visibilityProvider(provider: (position: Int, parent: RecyclerView) -> Boolean): B =
            apply { visibilityProvider = provider } as B

        fun showLastDivider(): B = apply { showLastDivider = true } as B
    }

    private companion object {
        const val DEFAULT_SIZE = 2
    }
}
