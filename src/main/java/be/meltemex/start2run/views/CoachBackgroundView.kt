/*
 * Paints a view's background with a vertical two-colour gradient, filled into a shape whose bottom
 * edge bows downward. The view installs the nested drawable as its background when it is built.
 * The drawable rebuilds its path and gradient shader whenever its bounds change, and draw only
 * replays that cached path with that paint, so nothing meaningful is drawn before bounds are first
 * set.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import be.meltemex.start2run.R

class CoachBackgroundView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    init {
        background = CoachBackgroundDrawable(context)
    }

    class CoachBackgroundDrawable(context: Context) : Drawable() {
        private val bottomCornersPadding = context.resources.getDimension(R.dimen.spacing_large)
        private val paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        private var path = Path()
        private val gradientTop = ContextCompat.getColor(context, R.color.general_coach_gradient_top)
        private val gradientBottom = ContextCompat.getColor(context, R.color.general_coach_gradient_bottom)

        override fun onBoundsChange(bounds: Rect) {
            super.onBoundsChange(bounds)
            val actionBarRect = RectF().apply { set(bounds) }
            // Rectangle whose bottom edge curves down towards the horizontal center
            path.reset()
            path.moveTo(actionBarRect.left, actionBarRect.top)
            path.lineTo(actionBarRect.right, actionBarRect.top)
            path.lineTo(actionBarRect.right, actionBarRect.bottom - bottomCornersPadding)
            // The control point sits bottomCornersPadding below the bottom while both ends sit
            // that far above it, so the curve's midpoint lands exactly on the bottom edge. For
            // bounds 0..400 by 0..200 and padding 16, the sides stop at y=184, the control point
            // is (200, 216) and the curve peaks at (200, 200).
            path.quadTo(actionBarRect.right / 2 + actionBarRect.left / 2, actionBarRect.bottom + bottomCornersPadding, actionBarRect.left, actionBarRect.bottom - bottomCornersPadding)
            path.close()

            // The gradient runs from canvas y 0 to the bottom of the bounds, and colours are
            // clamped outside that span.
            paint.shader = LinearGradient(0f, 0f, 0f, actionBarRect.bottom, gradientTop, gradientBottom, Shader.TileMode.CLAMP)
        }

        override fun draw(canvas: Canvas) {
            canvas.drawPath(path, paint)
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.UNKNOWN
    }
}
