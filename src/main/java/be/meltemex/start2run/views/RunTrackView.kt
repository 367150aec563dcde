/*
 * Draws a run's coordinates as a line over a map, with a small dot at the start and a larger
 * outlined dot at the end. Once the map is ready, updateTrackPoints moves its camera onto the
 * coordinates and projects them to screen positions. It then rescales that shape to fit the padded
 * view area, keeping its aspect ratio. It stores the result in trackPoints for onDraw.
 * Recalculation runs when the map becomes available, when the map view is laid out again, on size
 * changes and on setCoordinates.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import be.meltemex.start2run.R
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.views.map.Map

import kotlinx.android.synthetic.main.view_run_track.view.*

class RunTrackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle) {

    // Stays null until getMapAsync delivers it; updateTrackPoints does nothing until then.
    private var map: Map? = null

    private var originalCoordinates: List<LatLng> = emptyList()
    private var trackPoints: List<PointF> = emptyList()

    // Content box inside the padding, filled in by onSizeChanged; every value is 0 before the
    // first size change.
    private var viewStart = 0f
    private var viewEnd = 0f
    private var viewTop = 0f
    private var viewBottom = 0f

    // Radii, so each is half of the dimension it is read from.
    private var locationPointerLargeRadius = 0f
    private var locationPointerSmallRadius = 0f

    private val linePaint: Paint
    private val locationPointerFillPaint: Paint
    private val locationPointerStrokePaint: Paint

    // Reused on every draw to avoid allocating a Path per frame.
    private val tempPath = Path()

    private var onTrackUpdatedListener: (() -> Unit)? = null

    init {
        locationPointerLargeRadius = context.resources.getDimension(R.dimen.run_track_location_end_small) / 2
        locationPointerSmallRadius = context.resources.getDimension(R.dimen.run_track_location_start_small) / 2

        linePaint = Paint()
        with(linePaint) {
            color = ContextCompat.getColor(context, R.color.run_track_line)
            style = Paint.Style.STROKE
            strokeWidth = context.resources.getDimension(R.dimen.run_track_line_small)
            isAntiAlias = true
        }

        locationPointerFillPaint = Paint()
        with(locationPointerFillPaint) {
            color = ContextCompat.getColor(context, R.color.run_track_location)
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        locationPointerStrokePaint = Paint()
        with(locationPointerStrokePaint) {
            color = ContextCompat.getColor(context, R.color.run_track_location_stroke)
            style = Paint.Style.STROKE
            strokeWidth = context.resources.getDimension(R.dimen.run_track_location_stroke_small)
            isAntiAlias = true
        }

        LayoutInflater.from(context).inflate(R.layout.view_run_track, this)

        mapView.onCreate(null)
        // Recalculates and redraws as soon as the map exists, because earlier calls were skipped
        // while map was null.
        mapView.getMapAsync {
            map = it
            updateTrackPoints()
            invalidate()
        }
        // A relayout of the map view changes its projection, so the screen points are computed
        // again.
        mapView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTrackPoints()
            invalidate()
        }

        // FrameLayout skips onDraw by default; this enables the track drawing.
        setWillNotDraw(false)

        // Sample track shown only in the layout editor preview.
        if (isInEditMode) {
            setCoordinates(listOf(LatLng(3.9868693, 51.1070640),
                                  LatLng(3.9887040, 51.1077781),
                                  LatLng(3.9898429, 51.1068202),
                                  LatLng(3.9893065, 51.1059040),
                                  LatLng(3.9883409, 51.1056885),
                                  LatLng(3.9875015, 51.1064921),
                                  LatLng(3.9861980, 51.1058757)))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewStart = paddingStart.toFloat()
        viewEnd = w.toFloat() - paddingEnd
        viewTop = paddingTop.toFloat()
        viewBottom = h.toFloat() - paddingBottom

        updateTrackPoints()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The first point starts the path with moveTo, and lineTo then adds each point, including
        // that same first one.
        tempPath.reset()
        for (point in trackPoints) {
            if (tempPath.isEmpty) {
                tempPath.moveTo(point.x, point.y)
            }
            tempPath.lineTo(point.x, point.y)
        }
        canvas.drawPath(tempPath, linePaint)

        // The start dot is drawn before the end dot, so the end dot covers it when both share one
        // point.
        trackPoints.firstOrNull()?.let { startPoint ->
            canvas.drawCircle(startPoint.x, startPoint.y, locationPointerSmallRadius,
                    locationPointerFillPaint)
        }

        trackPoints.lastOrNull()?.let { endPoint ->
            canvas.drawCircle(endPoint.x, endPoint.y, locationPointerLargeRadius,
                    locationPointerFillPaint)
            canvas.drawCircle(endPoint.x, endPoint.y, locationPointerLargeRadius,
                    locationPointerStrokePaint)
        }
    }

    fun setOnTrackUpdatedListener(listener: (() -> Unit)?) {
        onTrackUpdatedListener = listener
    }

    fun setCoordinates(coordinates: List<LatLng>) {
        originalCoordinates = coordinates

        updateTrackPoints()

        invalidate()
    }

    // Takes diameters for the dots and halves them into radii; it does not invalidate, so the new
    // sizes show on the next draw.
    fun setSizes(lineWidth: Float,
                 locationPointerLarge: Float,
                 locationPointerSmall: Float,
                 locationPointerStroke: Float) {
        linePaint.strokeWidth = lineWidth

        locationPointerLargeRadius = locationPointerLarge / 2
        locationPointerSmallRadius = locationPointerSmall / 2

        locationPointerStrokePaint.strokeWidth = locationPointerStroke
    }

    private fun updateTrackPoints() {
        map?.let { map ->
            if (!originalCoordinates.isEmpty()) {
                map.moveCamera(originalCoordinates, 0)
            }

            // The projection is created after the camera move, so the screen locations below
            // reflect the new camera.
            map.createProjection()

            val screenCoordinates = originalCoordinates.map {
                map.getScreenLocationInProjection(it)
            }

            // Bounding box of the projected points; an empty list gives 0 for every edge.
            val screenTopLeft = Point(screenCoordinates.minByOrNull { it.x }?.x ?: 0,
                    screenCoordinates.minByOrNull { it.y }?.y ?: 0)
            val screenBottomRight = Point(screenCoordinates.maxByOrNull { it.x }?.x ?: 0,
                    screenCoordinates.maxByOrNull { it.y }?.y ?: 0)

            val originalWidth = (screenBottomRight.x - screenTopLeft.x)
            val originalHeight = (screenBottomRight.y - screenTopLeft.y)
            // Height divided by width, with a zero width treated as 1 to avoid division by zero.
            val originalAspectRatio = if (originalWidth == 0) 1f else originalHeight.toFloat() / originalWidth

            // Maps each point into a 0..1 range within the box; an axis with zero span puts every
            // point at 0.5, its centre.
            val normalizedCoordinates = screenCoordinates.map {
                PointF(
                        when (originalWidth) {
                            0 -> 0.5f
                            else -> (it.x - screenTopLeft.x).toFloat() / originalWidth
                        },
                        when (originalHeight) {
                            0 -> 0.5f
                            else -> (it.y - screenTopLeft.y).toFloat() / originalHeight
                        }
                )
            }

            val layoutWidth = viewEnd - viewStart
            val layoutHeight = viewBottom - viewTop
            val layoutAspectRatio = layoutHeight / layoutWidth

            // True when the view is relatively taller than the track, so the width is the limit;
            // otherwise the height is.
            val maxAspectRatio = layoutAspectRatio > originalAspectRatio

            // Example: screen points (10,20), (30,20) and (20,60) give a box 20 wide and 40 high,
            // so the ratio is 2. In a 100×100 area the view's ratio of 1 is not greater, so the
            // target is 100/2 = 50 wide and 100 high.
            val targetWidth = (if (maxAspectRatio) layoutWidth else layoutHeight / originalAspectRatio).toInt()
            val targetHeight = (if (maxAspectRatio) originalAspectRatio * layoutWidth else layoutHeight).toInt()

            // Centres the fitted box in the content area; in the example above its left edge is
            // viewStart + (100 − 50)/2 = viewStart + 25.
            val targetLeft = (viewStart + (layoutWidth - targetWidth) / 2).toInt()
            val targetTop = (viewTop + (layoutHeight - targetHeight) / 2).toInt()

            trackPoints = normalizedCoordinates.map {
                PointF(targetLeft + targetWidth * it.x, targetTop + targetHeight * it.y)
            }

            // Called after every recalculation, including ones caused by layout changes.
            onTrackUpdatedListener?.invoke()
        }
    }

}
