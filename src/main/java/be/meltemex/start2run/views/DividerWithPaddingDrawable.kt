/*
 * Draws one horizontal divider line of configurable colour and thickness, with transparent space
 * above and below it, and reports the combined size as its intrinsic height.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import be.meltemex.start2run.R

class DividerWithPaddingDrawable(
    context: Context,
    @ColorRes dividerColorRes: Int = R.color.general_divider,
    @DimenRes dividerHeightRes: Int = R.dimen.general_divider,
    @DimenRes topPaddingRes: Int = 0,
    @DimenRes bottomPaddingRes: Int = 0
) : Drawable() {
    private val dividerColor = ContextCompat.getColor(context, dividerColorRes)
    /**
     * A resource id of 0 stands for no value and yields 0 pixels instead of a resource lookup.
     */
    private val dividerHeight = if (dividerHeightRes == 0) 0F else context.resources.getDimension(dividerHeightRes)
    private val topPadding = if (topPaddingRes == 0) 0F else context.resources.getDimension(topPaddingRes)
    private val bottomPadding = if (bottomPaddingRes == 0) 0F else context.resources.getDimension(bottomPaddingRes)

    private val dividerPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = dividerColor
    }

    override fun getIntrinsicHeight(): Int = (topPadding + dividerHeight + bottomPadding).toInt()

    override fun setAlpha(alpha: Int) {
        dividerPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        dividerPaint.colorFilter = colorFilter
    }

    override fun draw(canvas: Canvas) {
        // Only the strip starting topPadding below bounds.top and dividerHeight tall is filled;
        // bottomPadding is never drawn and only counts toward the intrinsic height.
        canvas.drawRect(bounds.left.toFloat(), bounds.top + topPadding, bounds.right.toFloat(), bounds.top + topPadding + dividerHeight, dividerPaint)
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.UNKNOWN
}
