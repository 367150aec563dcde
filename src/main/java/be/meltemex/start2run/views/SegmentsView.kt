package be.meltemex.start2run.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import be.meltemex.start2run.R
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * View that will display a number of segment that share the available space
 *
 * The div of the space among the segments is depending on their weight
 * The view is as wide as possible and the height is determined by the minimum size required by a segment
 * The active segment is displayed in a different color
 */
class SegmentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Paint object used to draw the active segment, based on the parameter provided in the constructor
     */
    private val activeSegmentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Paint object used to draw a segment, based on the parameter provided in the constructor
     */
    private val segmentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // region Parameters
    /**
     * Padding to be applied between segments
     * @see minPadding
     */
    private val maxPadding: Float = context.resources.getDimension(R.dimen.general_segment_padding)

    /**
     * Padding to be applied between segments if not enough space is available
     * @see maxPadding
     */
    private val minPadding: Float = context.resources.getDimension(R.dimen.general_segment_padding_min)

    /**
     * Radius of the rounded edges of the rectangles defining the segments
     */
    private val radius: Float = context.resources.getDimension(R.dimen.general_segment_radius)

    /**
     * Height allocated to the segments
     * @see segmentMinWidth
     */
    private val segmentHeight: Float = context.resources.getDimension(R.dimen.general_segment_height)

    /**
     * Minimum width allocated to a segment
     * @see segmentHeight
     */
    private val segmentMinWidth: Float = context.resources.getDimension(R.dimen.general_segment_height)
    // endregion

    /**
     * Re-used [RectF] object to avoid (re-)allocations during the [onDraw] method
     */
    private val rectToDrawSegments: RectF = RectF()

    /**
     * Segments to be drawn in the view
     */
    private var segments: List<Segment> = emptyList()

    /**
     * Index of the segment to be displayed in a different color, to emphasise it
     */
    private var activeSegmentIndex: Int = -1

    /**
     * Padding actually applied between segments
     * @see maxPadding
     */
    private var padding: Float = maxPadding


    init {
        // Load the style parameters if available
        if (attrs != null) {
            context.theme
                .obtainStyledAttributes(attrs, R.styleable.SegmentsView, defStyleAttr, 0).run {
                    val activeSegmentColor = getColor(R.styleable.SegmentsView_activeColor, Color.BLUE)
                    val segmentColor = getColor(R.styleable.SegmentsView_defaultColor, Color.LTGRAY)

                    // Both colours are read before the array is recycled.
                    recycle()

                    setActiveColor(null, activeSegmentColor)
                    setDefaultColor(null, segmentColor)
                }
        }

        // For designers :o)
        if (isInEditMode) {
            setSegmentWeights(listOf(1f, 3f, 2f, 4f, 1f, 3f))
            setActiveSegmentIndex(1)
        }
    }

    // region Setters
    /**
     * Set the weight of the different segments.
     * The segments are drawn proportionally to the weight in the list
     */
    fun setSegmentWeights(weights: List<Float>) {
        this.segments = weights.map { Segment(it) }
        // Padding must be computed first because calculateSegments subtracts it from the width.
        calculatePadding()
        calculateSegments()
        invalidate()
    }

    /**
     * Set the index of the segment to be drawn in a different color to emphasise it
     */
    fun setActiveSegmentIndex(index: Int) {
        // A negative index matches no segment, so nothing is highlighted.
        this.activeSegmentIndex = index
        invalidate()
    }

    /**
     * Set the color of the active segment
     */
    fun setActiveColor(@ColorRes colorRes: Int? = null, @ColorInt color: Int? = null) {
        // A colour resource takes precedence over a raw colour, and the default applies when
        // neither is given.
        val finalColor = colorRes?.let { ContextCompat.getColor(context, it) } ?: color ?: Color.BLUE
        activeSegmentPaint.color = finalColor
        invalidate()
    }

    /**
     * Set the color of the regular segments
     */
    fun setDefaultColor(@ColorRes colorRes: Int? = null, @ColorInt color: Int? = null) {
        val finalColor = colorRes?.let { ContextCompat.getColor(context, it) } ?: color ?: Color.LTGRAY
        segmentPaint.color = finalColor
        invalidate()
    }
    // endregion

    /** @see View.onMeasure */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> {
                MeasureSpec.getSize(heightMeasureSpec)
            }
            MeasureSpec.AT_MOST -> {
                min(MeasureSpec.getSize(heightMeasureSpec), segmentHeight.toInt())
            }
            else -> {
                segmentHeight.toInt()
            }
        }
        // Forcing EXACTLY makes the parent take the resolved height and not its own default.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    /** @see View.onSizeChanged */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Widths depend on the view width, which is 0 until layout, so they are computed again
        // here.
        calculatePadding()
        calculateSegments()
    }

    /** @see View.onDraw */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var start = 0f

        segments.forEachIndexed { index, segment ->
            val paint = if (index == activeSegmentIndex) activeSegmentPaint else segmentPaint
            // The bar is centred vertically when the view is taller than segmentHeight.
            rectToDrawSegments.set(start, (height - segmentHeight) / 2, start + segment.width, (height + segmentHeight) / 2)
            canvas.drawRoundRect(rectToDrawSegments, radius, radius, paint)

            start += segment.width + padding
        }
    }

    /**
     * Method to recalculate the padding so we can fit all the segments
     *
     * [padding] is updated in this method when the size of the View is known
     * @see minPadding
     * @see maxPadding
     */
    private fun calculatePadding() {
        // The gap is whatever space is left over once every segment has its minimum width, shared
        // among the gaps. For example, 300 px with 5 segments of 20 px gives 200 / 4 = 25, clamped
        // to [minPadding, maxPadding].
        val segmentSpace = segments.size.toFloat() * segmentMinWidth
        // Dividing by at least 1 keeps a single segment or an empty list from dividing by zero.
        val remainingSpace = (width.toFloat() - segmentSpace) / max(segments.size - 1, 1)

        padding = max(minPadding, min(floor(remainingSpace), maxPadding))
    }

    /**
     * Method to calculate the width of the different segments
     *
     * [Segment.width] is updated for each [Segment] with the new width that fit in the View
     * if the width is inferior to [segmentMinWidth], the width becomes
     * [segmentMinWidth]
     */
    private fun calculateSegments() {
        // A width of 0 marks a segment as not yet assigned, so every width must be reset before
        // the loop relies on it.
        segments.forEach { it.width = 0f }
        // This is the space left for the segments once the gaps between them are taken out.
        val reducedSpace = width.toFloat() - (padding * (segments.size - 1))

        // Each pass pins the unassigned segments whose weighted share is below segmentMinWidth to
        // that minimum, then retries with the space left. When no share is too small, every
        // remaining segment gets its share and the loop ends. For example, with 280 px and weights
        // 1, 1, 8 at a 40 px minimum, the shares 28, 28 and 224 pin the first two to 40, and the
        // second pass gives the last one 200.
        do {
            val remainingSpace = reducedSpace - segments.filterNot { it.width == 0f }.map { it.width }.sum()

            val unassignedWeightSum = segments.filter { it.width == 0f }.map { it.weight }.sum()
            // A zero weight gets a share of 0, which is under the minimum, so it is pinned rather
            // than left at 0 forever.
            val shouldShrink = segments.any { it.width == 0f && (it.weight / unassignedWeightSum) * remainingSpace < segmentMinWidth }
            if (shouldShrink) {
                segments.filter { it.width == 0f && (it.weight / unassignedWeightSum) * remainingSpace < segmentMinWidth }
                    .forEach { it.width = segmentMinWidth }
            } else {
                segments.filter { it.width == 0f }.forEach { it.width = (it.weight / unassignedWeightSum) * remainingSpace }
            }
        } while (segments.any { it.width == 0f })
    }

    data class Segment(val weight: Float) { var width: Float = 0f }

}
