/*
 * Draws one run's heart rate over time on a canvas and shows a detail popover for the sample under
 * the user's finger. setData takes a HeartRateTraceData and works out the bpm and time ranges, the
 * axis duration and the time spans of the coloured zone bars, then invalidates. onDraw turns those
 * values into pixels on every frame. Some layout fields change while drawing: the label methods
 * widen yAxisPosX and raise xAxisPosY, drawDataLine refills the sample-to-pixel list that touch
 * lookup snaps to, and onDraw rebuilds targetZones before the popover reads it. Times are longs in
 * the unit of HeartBeatData.time and are converted as milliseconds by the TimeUnit calls; when
 * pauses are hidden, the time between active periods is subtracted so the active periods sit side
 * by side.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.formatBpm
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.model.ActiveTime
import be.meltemex.start2run.model.HeartBeatData
import be.meltemex.start2run.model.HeartBeatDataSegment
import be.meltemex.start2run.model.HeartBeatZone
import be.meltemex.start2run.model.HeartRateTraceData
import be.meltemex.start2run.model.IntensityLevel
import be.meltemex.start2run.model.RunSessionHeartBeatZones
import be.meltemex.start2run.utils.DateTimeUtil
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.floor
import kotlin.math.ceil
import kotlin.math.abs
import kotlin.math.max

/**
 * Every paint, colour, font and dimension field below is read from resources once, when the view
 * is constructed.
 */
class ChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Only setData assigns this, and drawDataLine reads it on every frame, so a draw before the
     * first setData fails with Kotlin's uninitialized lateinit error.
     */
    private lateinit var heartRateTraceData: HeartRateTraceData

    private val axisLinePaint = Paint().apply {
        color =
            ContextCompat.getColor(context, R.color.chart_axis_line)
        strokeWidth = context.resources.getDimension(R.dimen.chart_axis_line_width)
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val lineChartPaint = Paint().apply {
        color =
            ContextCompat.getColor(context, R.color.chart_line)
        strokeWidth = context.resources.getDimension(R.dimen.chart_line_width)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }
    /**
     * The dash array alternates drawn length and gap, both taken from dimensions, with a phase of
     * zero.
     */
    private val verticalGuidelinePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.chart_guideline)
        strokeWidth = context.resources.getDimension(R.dimen.chart_guideline_width)
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(
            floatArrayOf(
                context.resources.getDimension(R.dimen.chart_guideline_dash_size),
                context.resources.getDimension(R.dimen.chart_guideline_dash_spacing)
            ), 0f
        )
        isAntiAlias = true
    }
    private val horizontalGuidelinePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.chart_guideline)
        strokeWidth = context.resources.getDimension(R.dimen.chart_guideline_width)
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val labelPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.text_gray)
        style = Paint.Style.FILL
        textSize = context.resources.getDimension(R.dimen.textSize_xxsmall)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        isAntiAlias = true
    }
    private val intensityBarPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val popoverMetaLabelPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.chart_popover_meta)
        style = Paint.Style.FILL
        textSize = context.resources.getDimension(R.dimen.textSize_xxsmall)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        isAntiAlias = true
    }
    private val popoverBpmLabelPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.text_white)
        style = Paint.Style.FILL
        textSize = context.resources.getDimension(R.dimen.textSize_large)
        typeface = ResourcesCompat.getFont(context, R.font.barlowsemicondensed_semibold)
        isAntiAlias = true
    }
    private val popoverZoneLabelPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.text_white)
        style = Paint.Style.FILL
        textSize = context.resources.getDimension(R.dimen.textSize_xxsmall)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        isAntiAlias = true
    }

    private val popoverRectanglePaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val popoverLinePaint = Paint().apply {
        strokeWidth = context.resources.getDimension(R.dimen.chart_popover_line_width)
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val popoverIndicatorOuterPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.chart_popover_outer_indicator)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val popoverIndicatorInnerPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val popoverLeftGradientPaint = Paint()
    private val popoverRightGradientPaint = Paint()

    /**
     * Pairs each heart-rate-supported level among INTERVAL, INTENSIVE, RESISTANCE, ENDURANCE and
     * RECOVERY with its bpm zone, in IntensityLevel declaration order. Lookups use firstOrNull, so
     * where zones overlap the earlier level wins. The list stays empty until setData receives
     * zones.
     */
    private var intensityHeartRateZones = listOf<Pair<IntensityLevel, HeartBeatZone?>>()
    /**
     * Bars hold sample times, not pixels, so they stay valid across size changes;
     * getHeartRateZoneCoordinates converts them at draw time. setData clears and rebuilds this
     * list on every call.
     */
    private val chartIntensityBars = mutableListOf<ChartIntensityBar>()
    /**
     * Each entry holds a sample's pixel position and the sample itself. drawDataLine refills it on
     * every frame so getDataForPoint can snap a touch to the nearest sample at the current layout.
     */
    private val heartRateDataWithCoordinates = mutableListOf<Pair<Pair<Float, Float>, HeartBeatData>>()

    private val targetZonesMarginTop =
        context.resources.getDimensionPixelSize(R.dimen.spacing_regular)
    private val targetZoneBlockHeight =
        context.resources.getDimensionPixelSize(R.dimen.chart_target_zone_height)
    private val targetZonesLabelMarginTop =
        context.resources.getDimensionPixelSize(R.dimen.spacing_xxxsmall)
    /**
     * Line height of the label font (descent minus the negative ascent), rounded to whole pixels;
     * the caption under the target-zone strip also uses it.
     */
    private val targetZonesLabelHeight =
        (labelPaint.descent() - labelPaint.ascent()).roundToInt()

    private val popoverVerticalMargin =
        context.resources.getDimensionPixelSize(R.dimen.spacing_small)
    private val popoverMetaLabelHeight =
        (popoverMetaLabelPaint.descent() - popoverMetaLabelPaint.ascent()).roundToInt()
    private val popoverBpmLabelHeight =
        (popoverBpmLabelPaint.descent() - popoverBpmLabelPaint.ascent()).roundToInt()
    private val popoverZoneLabelHeight =
        (popoverZoneLabelPaint.descent() - popoverZoneLabelPaint.ascent()).roundToInt()

    private val popoverPadding = context.resources.getDimensionPixelSize(R.dimen.spacing_xxsmall)
    private val popoverLabelMargin =
        context.resources.getDimensionPixelSize(R.dimen.spacing_xxxsmall)
    private val popoverMetaPadding = context.resources.getDimensionPixelSize(R.dimen.spacing_small)

    /**
     * The fade width and the two fade colours paint the gradient strips on either side of the
     * popover box.
     */
    private val popoverFadeWidth = context.resources.getDimensionPixelSize(R.dimen.chart_popover_fade_width)
    private val popoverFadeStart = context.resources.getColor(R.color.chart_popover_fade_start)
    private val popoverFadeEnd = context.resources.getColor(R.color.chart_popover_fade_end)

    /**
     * Length of the x axis in time units. setData sets it to the larger of the recorded and the
     * planned duration, and xRange returns it.
     */
    private var duration: Long = 0

    private val cornerRadius = context.resources.getDimension(R.dimen.corner_radius_small)
    private val spacing = context.resources.getDimension(R.dimen.spacing_xxxsmall)

    private val popoverOuterIndicatorRadius =
        context.resources.getDimension(R.dimen.chart_popover_outer_indicator_radius)
    private val popoverInnerIndicatorRadius =
        context.resources.getDimension(R.dimen.chart_popover_inner_indicator_radius)

    private val intensityBarRadius =
        context.resources.getDimension(R.dimen.chart_intensity_bar_radius)

    /**
     * The down position is kept so the drag direction can be measured. touchDirectionDetected
     * makes that decision once per gesture, and a non-null touchedXY makes onDraw show the
     * popover.
     */
    private var downXY = Pair(0f, 0f)
    private val moveThreshold = ViewConfiguration.get(context).scaledTouchSlop
    private var touchDirectionDetected = false
    private var touchedXY: Pair<Float, Float>? = null

    /**
     * xMin is the start of the first active time and acts as time zero for every x position; xMax
     * is the stop of the last active time.
     */
    private var xMin = 0L
    private var xMax = 0L
    private var yMin: Int = 0
    private var yMax: Int = 0

    /**
     * xAxisPosY is the distance of the x axis from the view bottom, and yAxisPosX is the width of
     * the y-label column. setData resets xAxisPosY to the target-zone height; the label drawing
     * methods only ever increase either value to fit their text.
     */
    private var xAxisPosY: Int = 0
    private var yAxisPosX: Float = 0f

    /**
     * Five guidelines split the bpm range into horizontalZones = 6 equal bands, so no guideline
     * lies on yMin or yMax.
     */
    private val horizontalLines = 5
    /**
     * Computed on each read from yMin and yMax, so it follows setData without being stored.
     */
    private val yRange: Int
        get() {
            return yMax - yMin
        }
    /**
     * xRange is the duration itself, so x positions are fractions of the same span that the bottom
     * labels divide into thirds.
     */
    private val xRange: Long
        get() {
            return duration
        }
    private var chartTopMargin: Int = 0
    private var chartBottomMargin: Int = 0

    private val horizontalZones = horizontalLines + 1

    private val verticalSections = 3
    private val yAxisBpmPadding = 20
    /**
     * Start and end insets of the plot: the axis or guideline stroke width plus the view's start
     * or end padding, added in init.
     */
    private var chartXStartPos: Float =
        axisLinePaint.strokeWidth
    private var chartXEndPos: Float =
        verticalGuidelinePaint.strokeWidth

    private val drawableWrongIntensity: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.warning)

    private val textTargetZones: String =
        context.resources.getString(R.string.heart_rate_graph_view_target_zones)

    /**
     * Padding is read only once, in init, so later padding changes do not move the chart.
     */
    private var viewPaddingStart: Float
    private var viewPaddingEnd: Float

    private val linePath = Path()
    private val textBounds = Rect()
    private val targetZonesPath = Path()
    private val verticalGuidelinesPath = Path()

    /**
     * When false, pauses between active times are cut out of the x axis. When true, pauses stay as
     * empty stretches and the recorded duration runs from the first start to the last stop.
     */
    private var showPauses: Boolean = false

    init {
        viewPaddingStart = paddingStart.toFloat()
        viewPaddingEnd = paddingEnd.toFloat()
        chartXStartPos += viewPaddingStart
        chartXEndPos += viewPaddingEnd
    }

    /**
     * Divides by ten as a double, floors and multiplies back: 57 gives 50, and 50 stays 50.
     */
    private fun roundDownToTen(value: Int): Int {
        return (floor(value / 10.toDouble()) * 10.toDouble()).roundToInt()
    }

    /**
     * Ceiling version of the rounding above: 183 gives 190, and 180 stays 180.
     */
    private fun roundUpToTen(value: Int): Int {
        return (ceil(value / 10.toDouble()) * 10.toDouble()).roundToInt()
    }

    /**
     * Each down or move stores the finger position and redraws, so the popover follows the finger;
     * up and cancel clear it. The first movement beyond the system touch slop decides the
     * direction. A mostly horizontal drag stops ancestors from intercepting. A vertical drag
     * leaves them free to scroll, and in that case this view receives ACTION_CANCEL.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        when (event.action) {
            // Returning true on down is what makes the later move and up events of the gesture
            // arrive here.
            MotionEvent.ACTION_DOWN -> {
                downXY = Pair(event.x, event.y)
                touchDirectionDetected = false
                touchedXY = Pair(event.x, event.y)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touchDirectionDetected) {
                    val dx = abs(event.x - downXY.first)
                    val dy = abs(event.y - downXY.second)
                    // A drag counts as horizontal only if it moves past the slop and moves more in
                    // x than in y. For example, dx 30 and dy 10 with a slop of 16 counts as
                    // horizontal.
                    if (dx > moveThreshold && dx > dy) {
                        touchDirectionDetected = true
                        // It's a horz scroll, don't let parent steal the event
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else if (dy > moveThreshold) {
                        // Once a drag is marked vertical the check stops, so a drag that later
                        // turns sideways never disallows interception.
                        touchDirectionDetected = true
                    }
                }

                touchedXY = Pair(event.x, event.y)
                invalidate()
                return true
            }
            // Cancel does not return early; it falls through to return false.
            MotionEvent.ACTION_CANCEL -> {
                touchedXY = null
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // Releases the disallow request that a horizontal drag made on the parent.
                parent.requestDisallowInterceptTouchEvent(false)
                touchedXY = null
                invalidate()
                return true
            }
        }
        return false
    }

    /**
     * Order matters here. The x labels run first because they raise xAxisPosY and may widen
     * yAxisPosX, and the axes, guidelines and data coordinates drawn afterwards read both. Zone
     * bars go under the data line, and the popover comes last so it covers everything.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawXAxisLabels(canvas)
        drawXAxis(canvas)

        drawHorizontalGuidelines(canvas)
        drawYAxisLabels(canvas)
        drawVerticalGuidelines(canvas)

        drawYAxis(canvas)

        drawHeartRateZones(canvas)
        drawDataLine(canvas)

        // targetZones is rebuilt from the current width before drawTargetZones, and the popover
        // drawn below reads it to find the planned level.
        if (shouldDrawTargetZones()) {
            targetZones = getTargetZones()
            drawTargetZones(canvas)
        }

        touchedXY?.let {
            drawPopover(canvas, it.first, it.second)
        }
    }

    /**
     * Set all data to be displayed by this view.
     * @param data Heart rate trace to be drawn, including its active times, segments and zones
     */
    fun setData(data: HeartRateTraceData) {
        // Replaces the data and drops the bars from any earlier call before recomputing ranges,
        // duration, margins and bars.
        this.heartRateTraceData = data
        chartIntensityBars.clear()

        // With no samples, both the minimum and the maximum fall back to 0.
        val heartRateMin = data.data.minByOrNull { it.heartRate }?.heartRate ?: 0
        val heartRateMax = data.data.maxByOrNull { it.heartRate }?.heartRate ?: 0
        xMin = data.activeTimes.firstOrNull()?.start ?: 0
        xMax = data.activeTimes.lastOrNull()?.stop ?: 0

        // Bottom of the bpm axis: the lower of the recovery zone minimum and the lowest sample,
        // minus 20 bpm, clamped at 0 and floored to ten. For example, 110 and 95 give 75, so yMin
        // is 70. Without zones, Int.MAX_VALUE drops out and the lowest sample decides.
        val finalYMin = (data.heartbeatZones?.recovery?.min ?: Int.MAX_VALUE)
            .coerceAtMost(heartRateMin) - yAxisBpmPadding
        yMin = roundDownToTen(finalYMin.coerceAtLeast(0))

        // The top mirrors this: the higher of the resistance zone maximum and the highest sample,
        // plus 20, rounded up to ten. For example, 165 and 172 give 192, so yMax is 200.
        val finalYMax = (data.heartbeatZones?.resistance?.max ?: 0)
            .coerceAtLeast(heartRateMax) + yAxisBpmPadding
        yMax = roundUpToTen(finalYMax)

        // This must run before the planned duration below, because getSegmentDurationInSeconds
        // looks up default speeds through intensityHeartRateZones.
        data.heartbeatZones?.let { mapIntensityLevelsToHeartbeatZones(it) }
        // Planned length of all segments, converted from seconds to milliseconds; it is 0 when
        // there are no segments.
        val totalDurationWithPauses = TimeUnit.SECONDS.toMillis(
            data.segments?.sumBy { getSegmentDurationInSeconds(it) }?.toLong() ?: 0L
        )
        // Recorded length: with pauses shown, from the first start to the last stop; otherwise
        // only the summed lengths of the active periods.
        val durationWithoutPauses = if (showPauses) xMax - xMin else data.activeTimes.map { it.stop - it.start }.sum()

        // The axis covers whichever length is longer. For example, 28 minutes recorded against a
        // 30-minute plan gives a 30-minute axis with an empty stretch after the line.
        duration = if(durationWithoutPauses > totalDurationWithPauses) durationWithoutPauses else totalDurationWithPauses

        // The top margin reserves room for the popover above the plot. The bottom margin reserves
        // the target-zone strip, or 0 when no strip is drawn.
        chartTopMargin = getPopoverVerticalSpace()
        chartBottomMargin = getTargetZonesHeight()

        xAxisPosY = chartBottomMargin

        // Tracks which active period the walk over the samples is in. It only moves forward, to
        // the following period, when a sample falls inside that period.
        var activeTime = heartRateTraceData.activeTimes.firstOrNull()

        data.heartbeatZones?.let {
            var currentIntensityZone: HeartBeatZone? = null
            var currentIntensityLevel: IntensityLevel? = null
            var lastIntensityBar: ChartIntensityBar? = null

            // Walks the samples in order. While the level stays the same it extends the open bar;
            // otherwise it starts a new bar, interpolating the boundary crossing and adding filler
            // bars for skipped levels. None of this runs without heart rate zones.
            data.data.forEachIndexed { index, heartBeatData ->
                activeTime?.let { activeTimeItem ->
                    val indexActiveTime = heartRateTraceData.activeTimes.indexOf(activeTimeItem)
                    val nextActiveTime = heartRateTraceData.activeTimes.getOrNull(indexActiveTime + 1)

                    val activeTimeContainsCurrentData =
                        heartBeatData.time >= activeTimeItem.start && heartBeatData.time <= activeTimeItem.stop

                    val nextTimeContainsCurrentData = nextActiveTime?.let {
                        heartBeatData.time >= nextActiveTime.start && heartBeatData.time <= nextActiveTime.stop
                    } ?: false

                    // A sample's level is the first level whose zone contains its bpm, bounds
                    // included. A bpm outside every zone gives null for both the level and the
                    // zone.
                    val currentHRZone =
                        intensityHeartRateZones.firstOrNull { (_, heartBeatZone) ->
                            heartBeatZone?.let { it.min <= heartBeatData.heartRate && heartBeatData.heartRate <= it.max } ?: false
                        }
                    val zone = currentHRZone?.second
                    val intensityLevel = currentHRZone?.first

                    // Indices are positions among heart-rate-supported levels in declaration
                    // order, so neighbouring levels differ by exactly one.
                    val intensityLevels = IntensityLevel.values().filter { it.isHeartRateSupported }
                    val intensityLevelIndex = intensityLevel?.let { intensityLevels.indexOf(it) }
                    val currentIntensityLevelIndex = currentIntensityLevel?.let { intensityLevels.indexOf(it) }

                    // A gap means the zone jumped over at least one intermediate intensity level
                    val isGap = (intensityLevelIndex ?: 0) > (currentIntensityLevelIndex?.plus(1) ?: 0) ||
                            (intensityLevelIndex ?: 0) < (currentIntensityLevelIndex?.minus(1) ?: 0)

                    // For the first sample, the previous bpm defaults to 0.
                    val previousHeartRate = data.data.getOrNull(index - 1)?.heartRate ?: 0

                    val previousIntensityBar = lastIntensityBar

                    // If the level matches the open bar, the bar is extended to this sample when
                    // the sample lies in the current period, or in the next period while pauses
                    // are hidden. In the second case activeTime also moves forward. With pauses
                    // shown, a sample in the next period falls through instead, so a new bar
                    // starts after the pause.
                    previousIntensityBar?.let { bar ->
                        if (bar.intensityLevel == intensityLevel &&
                            (!nextTimeContainsCurrentData || !showPauses)
                        ) {
                            if (activeTimeContainsCurrentData ||
                                (!showPauses && nextTimeContainsCurrentData
                                        && bar.intensityLevel == intensityLevel)) {
                                if (nextTimeContainsCurrentData) {
                                    activeTime = nextActiveTime
                                }
                                bar.endX = heartBeatData.time
                            }
                            // This acts as continue. currentIntensityLevel and
                            // currentIntensityZone stay as they are, and they already match this
                            // level.
                            return@forEachIndexed
                        }
                    }

                    // diff is the part of the time since the open bar's end that belongs to the
                    // new level, so the new bar starts at time minus diff rather than at this
                    // sample.
                    var diff = 0L
                    if (activeTimeContainsCurrentData && !isGap && previousIntensityBar != null) {
                        // Picks the old zone's boundary that faces the new zone: its max when
                        // moving up (old max not above new min), otherwise its min.
                        val currentMaxOfZone = if (currentIntensityZone?.max ?: 0 <= zone?.min ?: 0) {
                            currentIntensityZone?.max ?: 0
                        } else {
                            currentIntensityZone?.min ?: 0
                        }
                        // This is the fraction of the bpm step made before the boundary was
                        // crossed, assuming a straight line between samples. For example, previous
                        // 140, boundary 145 and current 150 give 5/10 = 0.5. With 4000 ms since
                        // the old bar's end, the old bar grows by 2000 ms and diff is 2000 ms.
                        val percentage =
                            abs(currentMaxOfZone - previousHeartRate) / abs(
                                heartBeatData.heartRate - previousHeartRate
                            ).toDouble()
                        val timeSincePreviousBarEnd = (heartBeatData.time - previousIntensityBar.endX).toDouble()
                        previousIntensityBar.endX += (timeSincePreviousBarEnd * percentage).toLong()
                        diff = (timeSincePreviousBarEnd * (1 - percentage)).toLong()
                    }

                    // Outside the next period, skipped levels get filler bars. Inside it, the walk
                    // only moves on to that period.
                    if(!nextTimeContainsCurrentData) {
                        if (intensityLevelIndex != null && currentIntensityLevelIndex != null) {
                            val lastBarEnd = chartIntensityBars.lastOrNull()?.endX ?: 0
                            // difference is the number of levels jumped over. At most one of the
                            // two loops below has a non-empty range, ascending or descending. For
                            // equal or adjacent levels both ranges are empty, so a difference of 0
                            // is never used as a divisor.
                            val difference = abs(intensityLevelIndex - currentIntensityLevelIndex) - 1
                            // The filler bars split the stretch from the last bar's end to the new
                            // bar's start evenly. For example, a jump from index 0 to index 3 over
                            // 6000 ms gives levels 1 and 2 one 3000 ms bar each, in that order.
                            val gapDuration = heartBeatData.time - diff - lastBarEnd
                            var previousEnd = lastBarEnd
                            for (i in currentIntensityLevelIndex + 1..intensityLevelIndex - 1) {
                                val tempIntensityLevel = intensityLevels[i]
                                val elemBar = ChartIntensityBar(
                                    previousEnd,
                                    previousEnd + gapDuration / difference,
                                    tempIntensityLevel
                                )
                                chartIntensityBars.add(
                                    elemBar
                                )
                                previousEnd = elemBar.endX
                            }

                            var previousStart = lastBarEnd
                            // A downward jump fills from the level just below the old one toward
                            // the new one, so the bars stay in bpm order along time.
                            for (i in currentIntensityLevelIndex - 1 downTo intensityLevelIndex + 1) {
                                val tempIntensityLevel = intensityLevels[i]

                                val elemBar = ChartIntensityBar(
                                    previousStart,
                                    previousStart + gapDuration / difference,
                                    tempIntensityLevel
                                )
                                chartIntensityBars.add(
                                    elemBar
                                )
                                previousStart = elemBar.endX
                            }
                        }
                    } else {
                        // Moving to the next period here means the new bar begins that period's
                        // run without filler bars.
                        activeTime = nextActiveTime
                    }

                    // A sample outside every zone creates no bar and clears lastIntensityBar. The
                    // next in-zone sample therefore opens a fresh bar with no interpolation.
                    val newBar = (intensityLevel)?.let { nonnullIntensityLevel ->
                        ChartIntensityBar(heartBeatData.time - diff,
                            heartBeatData.time, nonnullIntensityLevel)
                    }
                    newBar?. let { nonnullNewBar -> chartIntensityBars.add(nonnullNewBar) }
                    lastIntensityBar = newBar
                    currentIntensityLevel = intensityLevel
                    currentIntensityZone = zone
                }
            }
        }
        invalidate()
    }

    /**
     * The y axis runs from the popover margin down to the target-zone strip. It is shifted by half
     * its stroke so the line's left edge sits at the label column plus padding.
     */
    private fun drawYAxis(canvas: Canvas) {
        val axisEndHeight =
            height.toFloat() - chartBottomMargin
        val yAxisXCoord = yAxisPosX + (axisLinePaint.strokeWidth / 2) + viewPaddingStart
        canvas.drawLine(yAxisXCoord, chartTopMargin.toFloat(), yAxisXCoord, axisEndHeight, axisLinePaint)
    }

    /**
     * The x axis spans the full width inside the padding, xAxisPosY above the bottom, so it sits
     * above the x labels once drawXAxisLabels has raised xAxisPosY.
     */
    private fun drawXAxis(canvas: Canvas) {
        val xAxisYCoord = height - xAxisPosY
        val axisEndWidth = width - viewPaddingEnd
        canvas.drawLine(viewPaddingStart, xAxisYCoord.toFloat(), axisEndWidth, xAxisYCoord.toFloat(),
            axisLinePaint
        )
    }

    /**
     * Draw the dashed vertical guidelines.
     *
     * @param canvas
     */
    private fun drawVerticalGuidelines(canvas: Canvas) {
        // The plot width excludes the label column and both insets. The three dashed lines sit at
        // one, two and three thirds of it, each moved left by half a stroke, so the last one lies
        // on the right edge. A single path object is reset and reused for each line.
        val chartWidth =
            width - yAxisPosX - chartXStartPos - chartXEndPos
        val axisEndYHeight = (height.toFloat() - chartBottomMargin)
        val spaceBetweenGuidelines = chartWidth / verticalSections

        for (i in 1..verticalSections) {
            val xCoord = spaceBetweenGuidelines * i - verticalGuidelinePaint.strokeWidth / 2 + yAxisPosX + chartXStartPos
            verticalGuidelinesPath.reset()
            verticalGuidelinesPath.apply {
                moveTo(xCoord, chartTopMargin.toFloat())
                lineTo(xCoord, axisEndYHeight)
            }
            canvas.drawPath(verticalGuidelinesPath, verticalGuidelinePaint)
        }
    }

    /**
     * Draw the horizontal guidelines.
     * Starts from bottom up.
     *
     * @param canvas
     */
    private fun drawHorizontalGuidelines(canvas: Canvas) {
        // The plot height runs from chartTopMargin down to the x axis. A bpm value v lands (1 − (v
        // − yMin) / yRange) of that height below the top, so yMax is at the top edge and yMin is
        // on the axis.
        val chartHeight = (height - xAxisPosY - chartTopMargin)

        val viewBoundsStart = yAxisPosX + viewPaddingStart
        val viewBoundsEnd = width - viewPaddingEnd

        // For example, with yMin 70 and yMax 200, bands of 130/6 ≈ 21.7 put lines at 92, 113, 135,
        // 157 and 178 bpm. Each value is rounded before it is placed, and drawYAxisLabels uses the
        // same math, so labels and lines match.
        val spaceBetweenLines = yRange.toFloat() / horizontalZones

        for (i in 1..horizontalLines) {
            val text = yMin + (i * spaceBetweenLines).roundToInt()
            val yCoordinate = (1 - (text - yMin) / yRange.toFloat()) * chartHeight + chartTopMargin

            canvas.drawLine(viewBoundsStart, yCoordinate, viewBoundsEnd, yCoordinate, horizontalGuidelinePaint)
        }
    }

    /**
     * Draw the bottom horizontal axis labels with the correct text.
     * Starts from left to right.
     *
     * @param canvas
     */
    private fun drawXAxisLabels(canvas: Canvas) {
        // Labels mark 0, 1/3, 2/3 and the full duration, matching the vertical guidelines. For
        // example, a 30-minute axis gives 0, 10, 20 and 30 minutes; the hour part is shown only
        // for values of at least one hour.
        var chartWidth =
            width - yAxisPosX - chartXStartPos - chartXEndPos
        val axisEndYHeight = (height.toFloat() - chartBottomMargin)
        val spaceBetweenLabels = xRange / verticalSections

        for (i in 0..verticalSections) {
            val xPosition = spaceBetweenLabels * i
            val text = DateTimeUtil.formatElapsedTime(
                TimeUnit.MILLISECONDS.toSeconds(xPosition),
                TimeUnit.MILLISECONDS.toHours(xPosition) >= 1
            )

            val textWidthReservedSpace = (chartWidth / verticalSections)
            labelPaint.getTextBounds(text, 0, text.length, textBounds)
            val estimatedTextWidthToDraw = labelPaint.measureText(text)
            val estimatedTextHeight = labelPaint.descent() - labelPaint.ascent()

            var xCoordinate = ((textWidthReservedSpace * i) - verticalGuidelinePaint.strokeWidth / 2) +
                    yAxisPosX + chartXStartPos
            // The first label starts at the padding edge. The others end one spacing to the left
            // of their guideline.
            xCoordinate = if (i == 0) {
                viewPaddingStart
            } else {
                xCoordinate - estimatedTextWidthToDraw - spacing
            }
            // The baseline is placed from chartBottomMargin rather than from xAxisPosY, so raising
            // the axis does not move the labels.
            val textYCoordinate = axisEndYHeight - spacing - estimatedTextHeight / 2
            val xPixelsNeeded = estimatedTextWidthToDraw + spacing
            // This works out to chartBottomMargin + 1.5 × text height + 2 × spacing, the distance
            // the x axis must keep from the bottom to stay above the labels.
            val yPixelsNeeded = height - textYCoordinate + estimatedTextHeight + spacing

            // Only the first label can widen the label column, since it sits left of the plot at
            // the padding edge; chartWidth is then recomputed for the remaining labels.
            if (i == 0 && xPixelsNeeded > yAxisPosX) {
                yAxisPosX += (xPixelsNeeded.roundToInt() - yAxisPosX)
                chartWidth =
                    width - yAxisPosX - chartXStartPos - chartXEndPos
            }
            if (yPixelsNeeded > xAxisPosY) {
                xAxisPosY += (yPixelsNeeded - xAxisPosY).roundToInt()
            }

            canvas.drawText(text, xCoordinate, textYCoordinate, labelPaint)
        }
    }

    /**
     * Draw the y-axis labels with the correct text.
     * Starts from bottom up.
     *
     * @param canvas
     */
    private fun drawYAxisLabels(canvas: Canvas) {
        // Uses the same five values and positions as drawHorizontalGuidelines, for example 92 to
        // 178 bpm on a 70–200 axis.
        val chartHeight = (height - xAxisPosY - chartTopMargin)
        val spaceBetweenLabels = yRange.toFloat() / horizontalZones

        for (i in 1..horizontalLines) {
            val text = yMin + (i * spaceBetweenLabels).roundToInt()
            val yPosition = (1 - (text - yMin) / yRange.toFloat()) * chartHeight + chartTopMargin

            val textStr = text.toString()
            labelPaint.getTextBounds(textStr, 0, textStr.length, textBounds)
            val estimatedTextWidthToDraw = labelPaint.measureText(textStr)
            val estimatedTextHeight = textBounds.height()
            val xPixelsNeeded = estimatedTextWidthToDraw + spacing
            // Lowers the baseline by half the glyph bounds height, less half the guideline stroke,
            // so the digits are centred on their line.
            val yCoordinate =
                (yPosition + estimatedTextHeight / 2) - (horizontalGuidelinePaint.strokeWidth / 2)
            // Once the column is wide enough, each label is right-aligned to end one spacing
            // before the y axis.
            val xCoordinate =
                if (yAxisPosX < xPixelsNeeded) xPixelsNeeded else yAxisPosX - xPixelsNeeded

            // The widest label so far sets the column width. As with the x labels, the width only
            // grows.
            if (xPixelsNeeded > yAxisPosX) {
                yAxisPosX += (xPixelsNeeded.roundToInt() - yAxisPosX)
            }

            canvas.drawText(textStr, xCoordinate + viewPaddingStart, yCoordinate, labelPaint)
        }
    }

    /**
     * Each bar is a rounded rectangle in its level's colour, spanning its zone's bpm range
     * vertically and its time span horizontally.
     */
    private fun drawHeartRateZones(canvas: Canvas) {
        chartIntensityBars.forEach { bar ->
            intensityBarPaint.color = ContextCompat.getColor(context, bar.intensityLevel.colorRes)
            val rectF = getHeartRateZoneCoordinates(bar)
            canvas.drawRoundRect(rectF, intensityBarRadius, intensityBarRadius, intensityBarPaint)
        }
    }

    /**
     * Also rebuilds the sample-to-pixel list on every frame. Samples inside the current active
     * period are joined. The first sample inside the next period starts a new subpath, so pauses
     * show as breaks. Samples in neither period are left out of the line but still recorded for
     * touch lookup.
     */
    private fun drawDataLine(canvas: Canvas) {
        linePath.reset()
        heartRateDataWithCoordinates.clear()

        var activeTime = heartRateTraceData.activeTimes.firstOrNull()
        heartRateTraceData.data.forEachIndexed { index, heartBeatData ->
            val coordinates = getCoordinates(heartBeatData.time, heartBeatData.heartRate)
            heartRateDataWithCoordinates.add(Pair(coordinates, heartBeatData))

            activeTime?.let { activeTimeItem ->
                val indexActiveTime = heartRateTraceData.activeTimes.indexOf(activeTimeItem)
                val nextActiveTime = heartRateTraceData.activeTimes.getOrNull(indexActiveTime + 1)

                val activeTimeContainsCurrentData =
                    heartBeatData.time >= activeTimeItem.start && heartBeatData.time <= activeTimeItem.stop

                val nextTimeContainsCurrentData = nextActiveTime?.let {
                    heartBeatData.time >= nextActiveTime.start && heartBeatData.time <= nextActiveTime.stop
                } ?: false


                if (index == 0) {
                    linePath.moveTo(coordinates.first, coordinates.second)
                } else {
                    if (activeTimeContainsCurrentData) {
                        linePath.lineTo(coordinates.first, coordinates.second)
                    } else if (nextTimeContainsCurrentData) {
                        linePath.moveTo(coordinates.first, coordinates.second)
                        activeTime = nextActiveTime
                    }
                }
            }
        }
        canvas.drawPath(linePath, lineChartPaint)
    }

    /**
     * Uses the planned time when it is set. Otherwise it estimates the time from the distance at
     * the matching level's default speed. A segment with neither counts as 0 seconds. For example,
     * 1000 m at 10 km/h is 1000 / 2.78 m/s ≈ 360 s.
     */
    private fun getSegmentDurationInSeconds(segment: HeartBeatDataSegment): Int {
        if (segment.time != 0.0) {
            return segment.time.roundToInt()
        } else if (segment.distance != 0.0) {
            val defaultSpeedKmH =
                intensityHeartRateZones.firstOrNull { it.first.apiValue == segment.intensityLevel }?.first?.defaultSpeedKmH
                    ?: 0.0f
            // Converts km/h to m/s: × 1000 metres per kilometre ÷ 3600 seconds per hour.
            val defaultSpeedMS = defaultSpeedKmH * 1000 / 3600
            return (segment.distance / defaultSpeedMS).roundToInt()
        } else {
            return 0
        }
    }

    /**
     * Draws the uppercase caption along the bottom and, above it, one block per planned segment.
     * Each block uses the x range from getTargetZones and the colour of its segment's level.
     */
    private fun drawTargetZones(canvas: Canvas) {
        targetZonesPath.reset()
        val firstMarginStart = yAxisPosX + chartXStartPos + lineChartPaint.strokeWidth / 2

        targetZonesPath.apply {
            // startYPosition is the bottom of the blocks and endYPosition their top. The caption
            // baseline ends up at the view's bottom edge.
            val startYPosition = height.toFloat() - (targetZonesLabelHeight + targetZonesLabelMarginTop)
            val endYPosition = height.toFloat() - (targetZonesLabelHeight + targetZonesLabelMarginTop + targetZoneBlockHeight)

            //Draw target zone labels
            val targetZonesLabel = textTargetZones.uppercase(Locale.getDefault())
            canvas.drawText(targetZonesLabel, firstMarginStart,
                startYPosition + targetZonesLabelHeight + targetZonesLabelMarginTop, labelPaint
            )

            heartRateTraceData.segments?.forEachIndexed { index, segment ->
                val topLeftZoneRadius =
                    if (index == 0) intensityBarRadius else 0F
                val bottomLeftZoneRadius =
                    if (index == heartRateTraceData.segments?.lastIndex) intensityBarRadius else 0F

                // addRoundRect takes x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners. The first segment therefore gets rounded left corners,
                // the last gets rounded right corners, and a single segment gets both.
                val rects = floatArrayOf(
                    topLeftZoneRadius, topLeftZoneRadius,
                    bottomLeftZoneRadius, bottomLeftZoneRadius,
                    bottomLeftZoneRadius, bottomLeftZoneRadius,
                    topLeftZoneRadius, topLeftZoneRadius)

                // Indexes targetZones by segment position. This matches because getTargetZones
                // adds exactly one entry per segment, in order.
                val data = targetZones?.get(index)

                val intensityLevel =
                    intensityHeartRateZones.firstOrNull { it.first.apiValue == segment.intensityLevel }?.first

                // If the segment's level is not in intensityHeartRateZones, the paint keeps the
                // colour of the previous block or bar.
                intensityLevel?.let {
                    intensityBarPaint.color =
                        ContextCompat.getColor(context, intensityLevel.colorRes)
                }

                data?.let {
                    addRoundRect(
                        RectF(data.startPosX, endYPosition, data.endPosX, startYPosition), rects, Path.Direction.CW)
                    canvas.drawPath(this, intensityBarPaint)
                    // The shared path is reset after each block so earlier blocks are not drawn
                    // again with the next one.
                    reset()
                }
            }
        }
    }

    /**
     * Height of the strip below the plot: top margin, block, gap and caption line. It is 0 when
     * target zones are not drawn.
     */
    private fun getTargetZonesHeight(): Int {
        return if (shouldDrawTargetZones()) {
            targetZonesMarginTop + targetZoneBlockHeight + targetZonesLabelMarginTop + targetZonesLabelHeight
        } else {
            0
        }
    }

    /**
     * True only when zones exist, segments exist and at least one segment is neither jogging nor
     * walking. For example, a plan made only of walking and jogging segments shows no strip.
     */
    private fun shouldDrawTargetZones(): Boolean {
        heartRateTraceData.heartbeatZones?.let {
            heartRateTraceData.segments?.let { segments ->
                if (segments.isEmpty()) {
                    return false
                } else {
                    segments.forEach {
                        if (it.intensityLevel != IntensityLevel.JOGGING.apiValue &&
                            it.intensityLevel != IntensityLevel.WALKING.apiValue
                        ) {
                            return true
                        }
                    }
                }
            } ?: return false
        } ?: return false
        return false
    }

    private fun hasSetHeartRateZones(): Boolean {
        return heartRateTraceData.heartbeatZones != null
    }

    /**
     * Popover height plus one margin above and one below; setData uses it as the plot's top
     * margin.
     */
    private fun getPopoverVerticalSpace(): Int {
        return popoverVerticalMargin + getPopoverHeight() + popoverVerticalMargin
    }

    /**
     * Stacks top padding, the time/distance row, a gap, the bpm row, the zone row (only when zones
     * exist) and bottom padding.
     */
    private fun getPopoverHeight(): Int {
        val zoneLabelMargin = if (heartRateTraceData.heartbeatZones != null) {
            popoverLabelMargin + popoverZoneLabelHeight
        } else {
            0
        }

        return popoverPadding + popoverMetaLabelHeight + popoverLabelMargin + popoverBpmLabelHeight + zoneLabelMargin + popoverPadding
    }

    /**
     * Maps a touch to a time and returns the recorded sample nearest to it. Returns null outside
     * the plot rectangle, or when the time is not in an active period (pauses shown) or past the
     * last sample (pauses hidden).
     */
    private fun getDataForPoint(x: Float, y: Float): Pair<Pair<Float, Float>, HeartBeatData>? {
        val chartStartXCoordinate = yAxisPosX + chartXStartPos
        val chartEndXCoordinate = width - chartXEndPos
        val chartWidth = width - chartStartXCoordinate - chartXEndPos
        if (x < chartStartXCoordinate || x > chartEndXCoordinate ||
            y < chartTopMargin || y > height - xAxisPosY - axisLinePaint.strokeWidth
        ) {
            Log.i("Chart", "Outside chart")
            return null
        }
        // For example, a touch halfway across a 30-minute axis gives a time offset of 900000 ms
        // from xMin.
        val spaceOfInterestPercentage = (x - chartStartXCoordinate) / chartWidth
        val timeOffset =
            (xRange * spaceOfInterestPercentage).roundToLong()
        val timeOfInterest =
            (xMin + timeOffset)

        // With pauses shown, the time must fall inside an active period. Otherwise it must not go
        // past the last sample's time once pauses are removed.
        val pointInActiveTime = if (showPauses) {
            heartRateTraceData.activeTimes.any {
                timeOfInterest in it.start..it.stop
            }
        } else {
            timeOfInterest in xMin..(heartRateTraceData.data.last().time - getPausedTimeBeforePoint(heartRateTraceData.data.last().time))
        }
        if(!pointInActiveTime) {
            Log.i("Chart", "Outside active time")
            return null
        }

        // Compares on the same collapsed time scale as the x axis, so the snap matches where
        // samples are drawn. On a tie, the earlier entry wins.
        return heartRateDataWithCoordinates.minByOrNull {
            abs(it.second.time - (if (showPauses) 0 else getPausedTimeBeforePoint(it.second.time)) - timeOfInterest)
        }
    }

    /**
     * Returns the colour resource of the sample's actual zone level. It falls back to the default
     * popover colour when there are no zones or the bpm is in no zone.
     */
    private fun getSegmentIntensityColorForData(heartBeatData: HeartBeatData): Int {
        return if (hasSetHeartRateZones()) {
            val currentIntensityLevel = getIntensityLevelForHeartBeatData(heartBeatData)

            currentIntensityLevel?.colorRes ?: R.color.chart_default_popover
        } else {
            R.color.chart_default_popover
        }
    }

    /**
     * onDraw sets this on every frame that draws target zones. While it is null,
     * getTargetIntensityLevelForHeartBeatData returns null.
     */
    private var targetZones: List<TargetZoneData>? = null

    /**
     * Splits the plot width among the segments. Without pauses, each block's width is its share of
     * the planned seconds; for example, 300, 600 and 300 s on 600 px give 150, 300 and 150 px.
     * Edges are rounded to whole pixels, and each block starts where the previous one ended, so
     * blocks meet without gaps.
     */
    private fun getTargetZones(): MutableList<TargetZoneData> {
        val heartBeatDataZones = mutableListOf<TargetZoneData>()

        var lastZonePositionX = yAxisPosX + chartXStartPos + lineChartPaint.strokeWidth / 2
        val totalDurationInSeconds =
            heartRateTraceData.segments?.sumBy { getSegmentDurationInSeconds(it) } ?: 0
        val maxRightPixel =
            (width - yAxisPosX - chartXStartPos - chartXEndPos - lineChartPaint.strokeWidth)
        // Takes the paused time before the last active period off the duration, leaving the active
        // share that the segments divide.
        val lastDataPoint = heartRateTraceData.activeTimes.last().start
        val activeDurationInMillis =
            duration - getPausedTimeBeforePoint(lastDataPoint)

        var previousAmountOfActiveTimeMs = 0L
        var accumulatedActiveTimeMs = 0L
        val activeTimesUsedSoFar = mutableListOf<ActiveTime>()
        heartRateTraceData.segments?.forEach {
            val durationInSeconds = getSegmentDurationInSeconds(it)
            val zoneStartXCoordinate = lastZonePositionX.roundToInt().toFloat()
            val zoneEndXCoordinate: Float
            var totalDurationMs = 0L

            // With pauses shown, each segment gets its share of the active duration. Active
            // periods join activeTimesUsedSoFar once the segment's running end reaches the summed
            // length of the periods already collected. Pause time before the last collected period
            // that no earlier segment has taken is added to this segment, so a block stretches
            // over the pauses inside it.
            if (showPauses) {
                val segmentDurationMs = (activeDurationInMillis * (getSegmentDurationInSeconds(it) / totalDurationInSeconds.toFloat())).toLong()
                heartRateTraceData.activeTimes.forEach { time ->
                    if (accumulatedActiveTimeMs + segmentDurationMs >= activeTimesUsedSoFar.map { it.stop - it.start }.sum() &&
                        !activeTimesUsedSoFar.contains(time)) {
                        activeTimesUsedSoFar.add(time)
                    }
                }
                val previousActiveTimeMs =
                    getPausedTimeBeforePoint(activeTimesUsedSoFar.lastOrNull()?.start ?: 0L)
                val newActiveTimeMs = max(previousActiveTimeMs - previousAmountOfActiveTimeMs, 0L)
                totalDurationMs = segmentDurationMs + newActiveTimeMs
                accumulatedActiveTimeMs += segmentDurationMs
                previousAmountOfActiveTimeMs += newActiveTimeMs
                zoneEndXCoordinate = ((totalDurationMs / duration.toFloat()) * maxRightPixel + lastZonePositionX).roundToInt().toFloat()
            } else {
                val zoneEndX = ((getSegmentDurationInSeconds(it) / totalDurationInSeconds.toFloat()) * maxRightPixel + lastZonePositionX)
                zoneEndXCoordinate = zoneEndX.roundToInt().toFloat()
            }

            // The stored duration is the time span the block covers: planned milliseconds without
            // pauses, or the active share plus pauses with them.
            // getTargetIntensityLevelForHeartBeatData adds these up in order.
            heartBeatDataZones.add(
                TargetZoneData(
                    if (showPauses) totalDurationMs else TimeUnit.SECONDS.toMillis(durationInSeconds.toLong()),
                    zoneStartXCoordinate, zoneEndXCoordinate, it))
            lastZonePositionX += zoneEndXCoordinate - zoneStartXCoordinate
        }

        return heartBeatDataZones
    }

    /**
     * Finds the planned segment that covers the sample's elapsed time by adding zone durations in
     * order. For example, zones of 300000 and 600000 ms and an elapsed time of 500000 ms pick the
     * second zone. Returns null past the last zone, or when the segment's level is not in
     * intensityHeartRateZones.
     */
    private fun getTargetIntensityLevelForHeartBeatData(heartBeatData: HeartBeatData): IntensityLevel? {
        val timeOfInterest =
            heartBeatData.let { heartBeatData.time - xMin - if (showPauses) 0 else getPausedTimeBeforePoint(heartBeatData.time) }
        var durationAcum = 0L
        var found = false
        var heartBeatDataSegment: HeartBeatDataSegment? = null
        targetZones?.forEach {
            if (!found && it.duration + durationAcum >= timeOfInterest) {
                found = true
                heartBeatDataSegment = it.segment
            } else {
                durationAcum += it.duration
            }
        }
        return intensityHeartRateZones.firstOrNull { it.first.apiValue == heartBeatDataSegment?.intensityLevel }?.first
    }

    /**
     * Uses the same first-match, inclusive rule as the bar building in setData.
     */
    private fun getIntensityLevelForHeartBeatData(heartBeatData: HeartBeatData) =
        intensityHeartRateZones.firstOrNull { (_, heartBeatZone) ->
            heartBeatZone?.let { it.min <= heartBeatData.heartRate && heartBeatData.heartRate <= it.max } ?: false
        }?.first

    /**
     * Returns before drawing anything when the touch maps to no sample. Otherwise it draws a
     * vertical line and a ring at the snapped sample, then a rounded box with time and distance,
     * bpm and, when zones exist, the zone name.
     */
    private fun drawPopover(canvas: Canvas, touchX: Float, touchY: Float) {
        val popoverHeight =
            getPopoverHeight()
        // The line ends at the bottom of the target-zone blocks, or at the view bottom when there
        // is no strip.
        val popoverBottomMargin =
            if (shouldDrawTargetZones()) (targetZonesLabelHeight + targetZonesLabelMarginTop) else 0

        val popoverTopMargin =
            popoverVerticalMargin
        val topY = popoverTopMargin.toFloat()
        val bottomY = (height.toFloat() - popoverBottomMargin)

        val warnIconWidth = drawableWrongIntensity?.intrinsicWidth ?: 0
        val warnIconHeight = drawableWrongIntensity?.intrinsicHeight ?: 0

        val dataAndPosition = getDataForPoint(touchX, touchY) ?: return
        val currentDataPoint = dataAndPosition.second
        val snappedXPosition = dataAndPosition.first.first
        val snappedYPosition = dataAndPosition.first.second

        val intensityColor =
            getSegmentIntensityColorForData(currentDataPoint)

        val targetIntensityLevel =
            getTargetIntensityLevelForHeartBeatData(currentDataPoint)
        val currentIntensityLevel =
            getIntensityLevelForHeartBeatData(currentDataPoint)

        val color = ContextCompat.getColor(context, intensityColor)

        popoverLinePaint.color = color
        popoverIndicatorInnerPaint.color = color
        popoverRectanglePaint.color = color

        val timeOfDataPoint = currentDataPoint.time
        val timeFormatted = DateTimeUtil.formatElapsedTime(
            TimeUnit.MILLISECONDS.toSeconds((timeOfDataPoint - xMin -
                    if (showPauses) 0 else getPausedTimeBeforePoint(timeOfDataPoint))),
            TimeUnit.MILLISECONDS.toHours((timeOfDataPoint - xMin -
                    if (showPauses) 0 else getPausedTimeBeforePoint(timeOfDataPoint))) >= 1
        ).uppercase(Locale.getDefault())

        val distanceFormatted =
            currentDataPoint.distance.roundToInt().formatDistance().uppercase(Locale.getDefault())
        val bpmFormatted = currentDataPoint.heartRate.formatBpm().uppercase(Locale.getDefault())
        val currentZoneName =
            currentIntensityLevel?.let {
                context.resources.getString(currentIntensityLevel.titleRes).uppercase(Locale.getDefault())
            } ?: ""

        // The warning is set when the actual and planned levels differ, including when either one
        // is null. The icon is drawn only while target zones are shown.
        val isWarning = currentIntensityLevel != targetIntensityLevel

        val timeTextWidth = popoverMetaLabelPaint.measureText(timeFormatted)
        val distanceTextWidth = popoverMetaLabelPaint.measureText(distanceFormatted)
        val bpmTextWidth = popoverBpmLabelPaint.measureText(bpmFormatted)

        val zoneTextWidth = popoverZoneLabelPaint.measureText(currentZoneName)

        val hasZones = heartRateTraceData.heartbeatZones != null

        // The icon width is counted only when zones exist, because only then is the zone row
        // drawn.
        val zoneTextRequiredWidth = if (hasZones) {
            warnIconWidth + zoneTextWidth + popoverLabelMargin
        } else {
            zoneTextWidth
        }
        // The box width is the widest of the three rows plus padding on both sides.
        val labelWidth = max(timeTextWidth + popoverMetaPadding + distanceTextWidth,
            max(bpmTextWidth, zoneTextRequiredWidth))

        val rectanglePadding = popoverPadding * 2
        val popoverWidth = labelWidth + rectanglePadding

        val newStart = snappedXPosition - (popoverWidth / 2)
        // The box is centred on the sample, then clamped to stay inside the view. For example, a
        // sample 10 px from the left edge puts the box at 0.
        val validRectangleStart = newStart.coerceIn(0f, width - popoverWidth)
        val validRectangleEnd = validRectangleStart + popoverWidth

        //Draw line from top to bottom
        canvas.drawLine(snappedXPosition, topY, snappedXPosition, bottomY, popoverLinePaint)

        //Draw indicator circles on the data point
        canvas.drawCircle(snappedXPosition, snappedYPosition, popoverOuterIndicatorRadius, popoverIndicatorOuterPaint)
        canvas.drawCircle(snappedXPosition, snappedYPosition, popoverInnerIndicatorRadius, popoverIndicatorInnerPaint)

        //Draw gradients on left and right side, then the popover rectangle
        popoverLeftGradientPaint.shader = LinearGradient(validRectangleStart - popoverFadeWidth, 0f, validRectangleStart, 0f, popoverFadeEnd, popoverFadeStart, Shader.TileMode.MIRROR)
        // Each side strip fades from popoverFadeStart at the box edge to popoverFadeEnd outward;
        // the box itself is drawn last, over them.
        popoverRightGradientPaint.shader = LinearGradient(validRectangleEnd, 0f, validRectangleEnd + popoverFadeWidth, 0f, popoverFadeStart, popoverFadeEnd, Shader.TileMode.MIRROR)
        canvas.drawRoundRect(validRectangleStart - popoverFadeWidth, topY, validRectangleStart, topY + popoverHeight, cornerRadius, cornerRadius, popoverLeftGradientPaint)
        canvas.drawRoundRect(validRectangleEnd, topY, validRectangleEnd + popoverFadeWidth, topY + popoverHeight, cornerRadius, cornerRadius, popoverRightGradientPaint)
        canvas.drawRoundRect(validRectangleStart, topY,
            validRectangleStart + popoverWidth, topY + popoverHeight, cornerRadius, cornerRadius, popoverRectanglePaint)

        // This is the left edge of the text inside the box.
        val centerInsideRect = validRectangleStart + popoverPadding

        //Draw meta text, duration and distance
        val topTextBaseline = topY + popoverPadding + popoverMetaLabelHeight
        canvas.drawText(timeFormatted, centerInsideRect, topTextBaseline, popoverMetaLabelPaint)
        val secondHorizontalPosition = centerInsideRect + timeTextWidth + popoverMetaPadding
        canvas.drawText(distanceFormatted, secondHorizontalPosition, topTextBaseline, popoverMetaLabelPaint)

        //Draw bpm
        val middleTextBaseline = topTextBaseline + popoverBpmLabelHeight
        canvas.drawText(bpmFormatted, centerInsideRect, middleTextBaseline, popoverBpmLabelPaint)

        val zoneLabelYOffset = popoverLabelMargin + popoverZoneLabelHeight

        if (hasZones) {
            //Draw zone label and icon
            popoverZoneLabelPaint.getTextBounds(currentZoneName, 0, currentZoneName.length, textBounds)
            val zoneTextHeight = textBounds.height()
            // Top of the icon, placed so the icon's centre lines up with the centre of the zone
            // text's glyph bounds above its baseline.
            val zoneLabelYCoordinate = middleTextBaseline + zoneLabelYOffset - zoneTextHeight / 2 - warnIconHeight / 2
            val leftIcon = centerInsideRect.roundToInt()
            val rightIcon = leftIcon + warnIconWidth
            val topIcon = zoneLabelYCoordinate.roundToInt()
            val bottomIcon = topIcon + warnIconHeight

            if(isWarning && shouldDrawTargetZones()) {
                drawableWrongIntensity?.setBounds(leftIcon, topIcon, rightIcon, bottomIcon)
                drawableWrongIntensity?.draw(canvas)
            }
            // When the warning icon is shown, the name moves right by the icon width plus a
            // margin.
            canvas.drawText(
                currentZoneName,
                if(isWarning && shouldDrawTargetZones()) centerInsideRect + popoverLabelMargin + warnIconWidth else centerInsideRect,
                middleTextBaseline + zoneLabelYOffset,
                popoverZoneLabelPaint)
        }
    }

    /**
     * Adds up the pauses before the active period that contains the time. For that period and each
     * period ending before its start, it sums the period's start minus the previous period's stop.
     * For example, periods 0–600000 and 900000–1500000 give 300000 for time 1000000. A time in no
     * active period gives 0.
     */
    private fun getPausedTimeBeforePoint(timeOfRecording: Long): Long {
        val selectedActiveTime = heartRateTraceData.activeTimes.firstOrNull {
            timeOfRecording in it.start..it.stop
        }
        // mapIndexed's index points back into activeTimes, so this relies on activeTimes being
        // sorted by start, which makes the kept periods its leading entries.
        return heartRateTraceData.activeTimes.filterNot { it.stop >= (selectedActiveTime?.start ?: 0) &&
                (selectedActiveTime == null || it.start != selectedActiveTime.start) }
            .sortedBy { it.start }
            .mapIndexed { index, activeTime ->
                (activeTime.start - xMin) - (heartRateTraceData.activeTimes.getOrNull(index - 1)?.stop?.let {it - xMin }?.coerceAtLeast(0L) ?: 0L) }
            .sum()
    }

    /**
     * Converts a sample to pixels. The x position is the time from xMin, minus pauses when they
     * are hidden, as a fraction of xRange across the plot width. The y position uses the bpm rule
     * from the guidelines. Both x ends are inset by half the line stroke. For example, time
     * 1000000 with the periods above sits 700000 ms along the axis.
     */
    private fun getCoordinates(timeOfRecording: Long, heartRate: Int): Pair<Float, Float> {
        val fixedMinXOffset = timeOfRecording - xMin - if (showPauses) 0L else getPausedTimeBeforePoint(timeOfRecording)
        // A zero xRange, which happens when there is no active time and no segments, puts every
        // sample at the plot start.
        val availableXSpace =
            if (xRange == 0L) 0f else fixedMinXOffset.toFloat() / xRange
        val chartHeight = (height - xAxisPosY - chartTopMargin)
        val heartRatePercentage = 1 - ((heartRate - yMin) / yRange.toFloat())
        val yCoordinate = chartHeight * heartRatePercentage + chartTopMargin
        val availableWidth = width - yAxisPosX - chartXStartPos - chartXEndPos - lineChartPaint.strokeWidth
        val xCoordinate = yAxisPosX + chartXStartPos + availableWidth * availableXSpace + lineChartPaint.strokeWidth / 2
        return Pair(xCoordinate, yCoordinate)
    }

    /**
     * Converts a bar's time span to x in the same way as getCoordinates, and its zone's min and
     * max bpm to bottom and top. The bar's level must have a non-null zone in
     * intensityHeartRateZones, because first and !! throw otherwise.
     */
    private fun getHeartRateZoneCoordinates(intensityBar: ChartIntensityBar): RectF {
        val hrZone = intensityHeartRateZones.first { it.first == intensityBar.intensityLevel }.second!!
        val availableWidth =
            (width - yAxisPosX - chartXStartPos - chartXEndPos - lineChartPaint.strokeWidth)
        val chartHeight = (height - xAxisPosY - chartTopMargin)
        val fixedMinXOffset = intensityBar.startX - xMin - if (showPauses) 0L else getPausedTimeBeforePoint(intensityBar.startX)
        val fixedMaxXOffset = intensityBar.endX - xMin - if (showPauses) 0L else getPausedTimeBeforePoint(intensityBar.endX)
        val bottomY = (1 - ((hrZone.min - yMin).toFloat() / yRange)) *
                chartHeight + chartTopMargin
        val topY = (1 - ((hrZone.max - yMin).toFloat() / yRange)) *
                chartHeight + chartTopMargin
        val startXWithOffset = ((fixedMinXOffset / xRange.toFloat()) *
                availableWidth + yAxisPosX + chartXStartPos)
        val endXWithOffset = ((fixedMaxXOffset / xRange.toFloat()) *
                availableWidth + yAxisPosX + chartXStartPos)

        // Both edges move right by half the line stroke, matching the sample positions from
        // getCoordinates.
        val endXWithDesiredOffset = endXWithOffset + lineChartPaint.strokeWidth / 2

        return RectF(
            startXWithOffset + lineChartPaint.strokeWidth / 2,
            topY,
            endXWithDesiredOffset,
            bottomY
        )
    }

    /**
     * Builds intensityHeartRateZones from the session zones in IntensityLevel declaration order.
     * Supported levels other than these five get no entry, and a null zone is kept as a null
     * second value.
     */
    private fun mapIntensityLevelsToHeartbeatZones(heartbeatZones: RunSessionHeartBeatZones) {
        val mapping = mutableListOf<Pair<IntensityLevel, HeartBeatZone?>>()
        IntensityLevel.values().filter { it.isHeartRateSupported }.forEach {
            when(it) {
                IntensityLevel.INTERVAL -> mapping.add(Pair(it, heartbeatZones.interval))
                IntensityLevel.INTENSIVE -> mapping.add(Pair(it, heartbeatZones.intensive))
                IntensityLevel.RESISTANCE -> mapping.add(Pair(it, heartbeatZones.resistance))
                // ENDURANCE takes the zone named extensive.
                IntensityLevel.ENDURANCE -> mapping.add(Pair(it, heartbeatZones.extensive))
                IntensityLevel.RECOVERY -> mapping.add(Pair(it, heartbeatZones.recovery))
                else -> {}
            }
        }
        intensityHeartRateZones = mapping
    }

    /**
     * A zone bar measured in sample time units. endX is mutable so setData can extend the open bar
     * while samples stay in the same level.
     */
    data class ChartIntensityBar(
        val startX: Long,
        var endX: Long,
        val intensityLevel: IntensityLevel
    )

    /**
     * One target-zone block: the time it covers in milliseconds, its pixel edges and its planned
     * segment.
     */
    data class TargetZoneData(
        val duration: Long,
        val startPosX: Float,
        val endPosX: Float,
        val segment: HeartBeatDataSegment
    )
}
