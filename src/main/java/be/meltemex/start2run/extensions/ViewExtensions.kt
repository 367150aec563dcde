/*
 * View helpers for sizing, list paging, link styling, compound drawables and ViewPager2 peeking.
 * Each extension acts right away on the view it is called on and keeps no state of its own. The
 * exception is addLoadMoreListener, which registers a scroll listener that stays attached.
 * setDrawableTop uses applyTint, so icon tinting follows the same API-level split.
 */
package be.meltemex.start2run.extensions

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.flexbox.FlexboxLayout

/**
 * Give all the child views an equal share of the available width.
 */
fun FlexboxLayout.makeChildrenEqual() {
    var visibleChildren = 0
    children.forEach { view ->
        if (view.visibility == View.VISIBLE) {
            visibleChildren++
        }
    }
    // Integer division happens before the float division. For example, width 1000, a divider 10
    // wide and 3 visible children give (1000 - 20) / 3 = 326, then 0.326. With no visible children
    // the divisor falls back to 1.
    val flexBasisPercent = ((width - ((dividerDrawableVertical?.intrinsicWidth ?: 0) * (visibleChildren - 1))) / if (visibleChildren != 0) visibleChildren else 1) / width.toFloat()
    // This applies the same basis to every child, hidden ones included, because it is only
    // computed from the visible count.
    children.forEach {
        it.layoutParams = (it.layoutParams as FlexboxLayout.LayoutParams).apply { this.flexBasisPercent = flexBasisPercent }
    }
}


/**
 * Add a listener to the recyclerview to trigger when the end of the list is reached within threshold items from the end.
 */
fun RecyclerView.addLoadMoreListener(threshold: Int, onScrolledToEnd: () -> Unit) {
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Any other layout manager makes the listener do nothing.
            val layoutManager: LinearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
            // With 20 items and a threshold of 5, this fires for last visible positions 16 to 19.
            // It fires again on each scroll event inside that range, so onScrolledToEnd must
            // tolerate repeat calls.
            if (lastVisibleItem > (layoutManager.itemCount - threshold)) {
                onScrolledToEnd()
            }
        }
    })
}

/**
 * Remove all the underlines of the links in the text.
 */
fun TextView.removeUnderlines() {
    (text as? Spannable)?.let { spannable ->
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in spans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            spannable.removeSpan(span)
            // Each link is replaced with a span that keeps the original URL, range and flags. It
            // only sets the link colour, so no underline is drawn. Text that is not Spannable is
            // left untouched.
            spannable.setSpan(object : URLSpan(span.url) {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ds.linkColor
                }
            }, start, end, flags)
        }
    }
}

/**
 * Enable or disable strikethrough
 */
fun TextView.setStrikeThrough(strikeThrough: Boolean) {
    paintFlags = if (strikeThrough) {
        paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        // This clears only the strike-through bit and keeps every other paint flag.
        paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}

/**
 * Add a Drawable above the text of a Button or TextView.
 */
fun TextView.setDrawableTop(@DrawableRes icon: Int?, @ColorRes tintColor: Int? = null) {
    val mIcon = icon?.let { ContextCompat.getDrawable(context, it) }
    val mColor = tintColor?.let { ContextCompat.getColor(context, it) }
    // The icon is tinted only when both icon and colour are given. A null icon clears the top
    // drawable.
    setCompoundDrawablesRelativeWithIntrinsicBounds(null, mColor?.run { mIcon?.applyTint(this) } ?: mIcon, null, null)
}

/**
 * Apply a tint color to the Drawable.
 */
fun Drawable.applyTint(color: Int): Drawable = mutate().apply {
    // mutate() lets the tint change this drawable without touching others that share its state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        colorFilter = BlendModeColorFilter(color, BlendMode.SRC_IN)
    } else {
        @Suppress("DEPRECATION")
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

/**
 * Add the neighbouring page item margins so they show on both sides.
 */
fun ViewPager2.addPageMargins(@DimenRes spacingBetweenItemsRes: Int, @DimenRes totalSidePaddingRes: Int) {
    val nextItemVisibleOffset = resources.getDimensionPixelSize(spacingBetweenItemsRes)
    val currentItemHorizontalMargin = resources.getDimensionPixelSize(totalSidePaddingRes)
    clipChildren = false
    // Keeping two pages on each side laid out, with clipping off, lets neighbouring pages draw
    // into the visible margins.
    offscreenPageLimit = 2
    // With a 32 px side padding and a 16 px spacing, the page at position 1 shifts by -(64 - 16) =
    // -48 px.
    setPageTransformer { page, position ->
        page.translationX = -(currentItemHorizontalMargin * 2 - nextItemVisibleOffset) * position
    }
}
