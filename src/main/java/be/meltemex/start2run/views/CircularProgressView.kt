/*
 * Draws a ring-shaped progress indicator: a full background circle plus a progress arc that starts
 * at the top and sweeps clockwise. In determinate mode the arc length follows visualProgress,
 * which setProgress either animates toward the target over 400 ms or sets at once. In
 * indeterminate mode an AlphaAnimation serves only as a 0-to-1 clock that onDraw samples each
 * frame to grow and then shrink the arc, and each draw schedules the next. That animation is
 * started and stopped as aggregated visibility changes; below API 24, attach, detach and
 * onVisibilityChanged stand in for onVisibilityAggregated.
 */
package be.meltemex.start2run.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

import be.meltemex.start2run.R

import kotlin.math.ceil
import kotlin.math.min

class CircularProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.getDimension(R.dimen.general_circular_progress_stroke)
        strokeCap = Paint.Cap.ROUND
    }
    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.getDimension(R.dimen.general_circular_progress_stroke)
    }
    private val rect: RectF = RectF()
    /**
     * Maintained only below API 24, where it supplies the attach state that onVisibilityAggregated
     * otherwise accounts for.
     */
    private var attachedToWindow = false
    /**
     * Last visibility passed to onAggregatedVisibilityChanged. It is used to ignore repeats and to
     * decide whether setIndeterminate may start the animation.
     */
    private var aggregatedIsVisible = false

    /**
     * Target value. 1 means a full circle, since the sweep is progress times 360.
     */
    private var progress: Float = 0f
    /**
     * The value actually drawn. It lags behind progress while the animator runs.
     */
    private var visualProgress: Float = 0f
    private var progressAnimator: ValueAnimator? = null
    private var isInIndeterminateMode = false
    /**
     * Non-null only while the indeterminate animation should run. When it is null in indeterminate
     * mode, onDraw draws nothing, not even the background.
     */
    private var animation: AlphaAnimation? = null
    private var animationTransformation: Transformation? = null

    private val startAngle = -90f

    init {
        // Without XML attributes the setters are not called, so the paints keep Paint's default
        // color and mode and progress keep their field defaults.
        if (attrs != null) {
            val typedAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.CircularProgressView, defStyleAttr, 0)
            val progressColor = typedAttributes.getColor(R.styleable.CircularProgressView_progressColor, Color.BLUE)
            val progressBackgroundColor = typedAttributes.getColor(R.styleable.CircularProgressView_progressBackgroundColor, Color.LTGRAY)
            val progressLineWidth = typedAttributes.getDimension(R.styleable.CircularProgressView_lineWidth, context.resources.getDimension(R.dimen.general_circular_progress_stroke))
            val isIndeterminate = typedAttributes.getBoolean(R.styleable.CircularProgressView_indeterminate, false)
            val progress = typedAttributes.getFloat(R.styleable.CircularProgressView_progress, 0f)
            // Values are read out before recycle, because the TypedArray must not be used after
            // it.
            typedAttributes.recycle()

            setProgressColor(color = progressColor)
            setProgressBackgroundColor(color = progressBackgroundColor)
            setLineWidth(width = progressLineWidth)
            setIndeterminate(isIndeterminate)
            // The initial progress is applied without animation.
            setProgress(progress, false)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Uses the smaller side so the ring stays circular, inset by half the stroke rounded up so
        // the stroke is not clipped. For example, 100x80 with a 9px stroke gives inset 5 and a
        // rect from 5 to 75.
        val size = min(w, h).toFloat()
        val inset = ceil(backgroundPaint.strokeWidth / 2).toFloat()
        rect.set(inset, inset, size - inset, size - inset)
    }

    override fun onDraw(canvas: Canvas) {
        if (isInIndeterminateMode) {
            if (animation != null) {
                // The transformation's alpha is the animation's eased 0..1 time value.
                // getTransformation advances it to the current drawing time.
                val t = if (animationTransformation == null) {
                    0f
                } else {
                    animation!!.getTransformation(drawingTime, animationTransformation!!)
                    animationTransformation!!.alpha
                }

                val startAngle: Float
                val sweep: Float
                // The first half grows the arc from the top to a full circle; the second half
                // moves its start around while shrinking it. For example, t=0.25 gives a sweep of
                // 180 from -90, and t=0.75 gives a start of 90 and a sweep of 180.
                if (t < 0.5f) {
                    startAngle = this.startAngle
                    sweep = t * 2 * ANGLE_MAX
                } else {
                    startAngle = this.startAngle + (t - 0.5f) * 2 * ANGLE_MAX
                    sweep = ANGLE_MAX - (t - 0.5f) * 2 * ANGLE_MAX
                }

                // The background ring always uses the fixed top start angle, not the moving local
                // one.
                canvas.drawArc(rect, this.startAngle, ANGLE_MAX, false, backgroundPaint)
                canvas.drawArc(rect, startAngle, sweep, false, progressPaint)

                // Requests the next frame, which keeps the animation running for as long as
                // animation stays non-null.
                postInvalidateOnAnimation()
            }
        } else {
            canvas.drawArc(rect, startAngle, ANGLE_MAX, false, backgroundPaint)
            canvas.drawArc(rect, startAngle, visualProgress * ANGLE_MAX, false, progressPaint)
        }
    }

    //region Visibility

    override fun onVisibilityAggregated(isVisible: Boolean) {
        // On API 24 and newer this reports visibility that already includes ancestors and attach
        // state.
        super.onVisibilityAggregated(isVisible)

        onAggregatedVisibilityChanged(isVisible)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        // Below API 24 only the view's own visibility and the attach flag are combined.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            onAggregatedVisibilityChanged(visibility == View.VISIBLE && attachedToWindow)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            attachedToWindow = true
            onAggregatedVisibilityChanged(visibility == View.VISIBLE && attachedToWindow)
        }

        // Starts, or restarts from zero, the indeterminate animation on every attach, regardless
        // of visibility.
        if (isInIndeterminateMode) {
            startAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            attachedToWindow = false
            onAggregatedVisibilityChanged(visibility == View.VISIBLE && attachedToWindow)
        }

        // Dropping the animation stops onDraw from scheduling further frames.
        if (isInIndeterminateMode) {
            stopAnimation()
        }
    }

    //endregion

    //region Public API

    fun setProgress(progress: Float, animate: Boolean = true) {
        this.progress = progress
        // Cancels any running animator so two never write visualProgress at once. A new animation
        // starts from the value currently drawn, not from the old target.
        progressAnimator?.cancel()

        if (animate) {
            val valueAnimator = ValueAnimator.ofFloat(visualProgress, progress)
            progressAnimator = valueAnimator
            valueAnimator.duration = 400
            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.addUpdateListener {
                visualProgress = it.animatedValue as Float
                invalidate()
            }
            valueAnimator.start()

        } else {
            visualProgress = progress
            invalidate()
        }
    }

    fun setProgressColor(@ColorRes colorRes: Int? = null, @ColorInt color: Int? = null) {
        // A resource id wins over a raw color. With neither, the color falls back to blue.
        val colorToUse = colorRes?.let { ContextCompat.getColor(context, colorRes) } ?: color ?: Color.BLUE
        progressPaint.color = colorToUse
        invalidate()
    }

    fun setProgressBackgroundColor(@ColorRes colorRes: Int? = null, @ColorInt color: Int? = null) {
        // Same precedence as setProgressColor, with light gray as the fallback.
        val colorToUse = colorRes?.let { ContextCompat.getColor(context, colorRes) } ?: color ?: Color.LTGRAY
        backgroundPaint.color = colorToUse
        invalidate()
    }

    fun setLineWidth(@DimenRes widthRes: Int? = null, width: Float? = null) {
        val widthToUse = widthRes?.let { context.resources.getDimension(widthRes) }
                ?: width
                ?: context.resources.getDimension(R.dimen.general_circular_progress_stroke)
        progressPaint.strokeWidth = widthToUse
        backgroundPaint.strokeWidth = widthToUse
        // Recomputes the inset rect at the current size, because the inset depends on the stroke
        // width.
        onSizeChanged(this.width, this.height, this.width, this.height)
        invalidate()
    }

    fun setIndeterminate(indeterminate: Boolean) {
        // Repeated calls with the same value do nothing. Entering indeterminate mode starts the
        // animation only if the view is currently visible; otherwise a later attach or visibility
        // change starts it.
        if (indeterminate != isInIndeterminateMode) {
            isInIndeterminateMode = indeterminate

            if (indeterminate) {
                if (aggregatedIsVisible) {
                    startAnimation()
                }
            } else {
                stopAnimation()
            }
        }
    }

    //endregion

    private fun startAnimation() {
        // Reuses the transformation and animation objects where they exist and resets them, so
        // each start begins at t=0.
        if (animationTransformation == null) {
            animationTransformation = Transformation()
        } else {
            animationTransformation!!.clear()
        }

        if (animation == null) {
            animation = AlphaAnimation(0f, 1f)
        }

        animation?.run {
            reset()
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            duration = 3000
            interpolator = AccelerateDecelerateInterpolator()
            // START_ON_FIRST_FRAME makes the start time the drawing time of the first
            // getTransformation call in onDraw.
            startTime = Animation.START_ON_FIRST_FRAME.toLong()
        }

        // Triggers the first onDraw, which then keeps scheduling frames itself.
        this.postInvalidate()
    }

    private fun stopAnimation() {
        // Only the reference is cleared. The next onDraw sees null and stops requesting frames.
        animation = null
    }

    private fun onAggregatedVisibilityChanged(aggregatedIsVisible: Boolean) {
        // Repeated reports of the same visibility are ignored.
        if (aggregatedIsVisible != this.aggregatedIsVisible) {
            this.aggregatedIsVisible = aggregatedIsVisible

            if (isInIndeterminateMode) {
                if (aggregatedIsVisible) {
                    startAnimation()
                } else {
                    stopAnimation()
                }
            }
        }
    }

    companion object {
        /**
         * Full circle in degrees. Every sweep is a fraction of it.
         */
        private const val ANGLE_MAX = 360f
    }
}
