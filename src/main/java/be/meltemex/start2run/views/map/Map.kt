/*
 * Turns each LatLng into a world position from 0 to 1 with Web Mercator, then into pixels through
 * a Camera. The camera is rebuilt from the stored points, padding and max zoom whenever it is
 * needed. The setters only store state and invalidate the view, so MapView's onDraw calls draw,
 * which works from the view's current size and strokes every polyline. createProjection freezes
 * one camera for later screen lookups.
 */
package be.meltemex.start2run.views.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import be.meltemex.start2run.utils.location.LatLng
import org.json.JSONArray
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The map of a MapView: polylines on a plain background (there are no tiles), seen through a
 * camera that fits a set of points into the view (Web Mercator, zoom z = 256 dp * 2^z world width).
 */
class Map internal constructor(private val view: MapView) {

    private class Polyline(val points: List<LatLng>, val width: Float, val color: Int)

    /** World position (0..1) of the view's centre, and pixels per world unit. */
    private class Camera(val centerX: Double, val centerY: Double, val scale: Double)

    private val polylines = mutableListOf<Polyline>()
    private var mapType = MapType.NORMAL
    private var backgroundColor = Color.LTGRAY
    private var cameraPoints: List<LatLng> = emptyList()
    private var cameraPadding = 0
    private var cameraPaddingPercentage = 0
    private var maxZoom = MAX_ZOOM
    /**
     * Null until createProjection is called. After that, getScreenLocationInProjection uses this
     * frozen camera rather than one built from the current state.
     */
    private var projection: Camera? = null
    /**
     * One Paint serves every polyline: draw sets its colour and width before each path, and round
     * joins and caps smooth the corners and ends of thick lines.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    fun addPolyline(points: List<LatLng>, width: Float, color: Int) {
        polylines += Polyline(points, width, color)
        view.invalidate()
    }

    /**
     * Fits the points inside the view, minus padding pixels and paddingAsPercentage percent of the
     * view's width (left and right) and height (top and bottom). The fit follows the view's size.
     */
    fun moveCamera(points: List<LatLng>, padding: Int = 0, paddingAsPercentage: Int = 0) {
        cameraPoints = points
        cameraPadding = padding
        cameraPaddingPercentage = paddingAsPercentage
        view.invalidate()
    }

    fun setMaxZoom(maxZoom: Float) {
        this.maxZoom = maxZoom
        view.invalidate()
    }

    fun clear() {
        polylines.clear()
        view.invalidate()
    }

    fun setMapType(mapType: MapType) {
        this.mapType = mapType
        view.invalidate()
    }

    /**
     * Takes the background colour from the style's "geometry" element.
     */
    fun setMapStyle(context: Context, styleRes: Int) {
        val style = JSONArray(context.resources.openRawResource(styleRes).bufferedReader().use { it.readText() })
        for (i in 0 until style.length()) {
            val element = style.getJSONObject(i)
            // Only top-level geometry elements count; an element aimed at a specific featureType
            // is skipped.
            if (element.optString("elementType") != "geometry" || element.has("featureType")) continue
            val stylers = element.optJSONArray("stylers") ?: continue
            for (j in 0 until stylers.length()) {
                // When several stylers carry a colour, the last one read wins.
                stylers.getJSONObject(j).optString("color").takeIf { it.isNotEmpty() }?.let { backgroundColor = Color.parseColor(it) }
            }
        }
        view.invalidate()
    }

    fun setOnMapClickListener(listener: () -> Unit) {
        view.setOnClickListener { listener() }
    }

    /**
     * Keeps the current camera for getScreenLocationInProjection.
     */
    fun createProjection() {
        projection = camera()
    }

    fun getScreenLocationInProjection(latLng: LatLng): Point {
        val camera = projection ?: camera()
        return Point(screenX(camera, latLng).roundToInt(), screenY(camera, latLng).roundToInt())
    }

    internal fun draw(canvas: Canvas) {
        if (mapType == MapType.NORMAL) canvas.drawColor(backgroundColor)
        val camera = camera()
        val path = Path()
        for (polyline in polylines) {
            // One Path is reused: reset drops the previous polyline's segments, and each
            // polyline's first point starts a new contour with moveTo.
            path.reset()
            polyline.points.forEachIndexed { index, latLng ->
                val x = screenX(camera, latLng).toFloat()
                val y = screenY(camera, latLng).toFloat()
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = polyline.color
            paint.strokeWidth = polyline.width
            canvas.drawPath(path, paint)
        }
    }

    private fun camera(): Camera {
        // With no camera points the scale is 0, so every position lands on the view's centre.
        if (cameraPoints.isEmpty()) return Camera(0.5, 0.5, 0.0)
        val xs = cameraPoints.map { worldX(it) }
        val ys = cameraPoints.map { worldY(it) }
        // Example: a view 1000 px wide with padding 20 and 10 percent leaves 1000 - 2 * (20 + 100)
        // = 760 px for the points.
        val width = view.width - 2 * (cameraPadding + view.width * cameraPaddingPercentage / 100.0)
        val height = view.height - 2 * (cameraPadding + view.height * cameraPaddingPercentage / 100.0)
        // The zoom cap in pixels per world unit. With density 2 and the default max zoom of 21 it
        // is 256 * 2 * 2^21 = 1,073,741,824.
        val maxScale = 256 * view.resources.displayMetrics.density * 2.0.pow(maxZoom.toDouble())
        // A single point, or points on one meridian or parallel, gives a span of 0 and an infinite
        // ratio, so the other ratio or the zoom cap decides.
        val scale = minOf(width / (xs.max() - xs.min()), height / (ys.max() - ys.min()), maxScale)
        // The centre is the middle of the bounding box. A negative scale (padding wider than the
        // view) or NaN (zero size and zero span) falls back to 0.
        return Camera((xs.min() + xs.max()) / 2, (ys.min() + ys.max()) / 2, scale.takeIf { it > 0 } ?: 0.0)
    }

    private fun screenX(camera: Camera, latLng: LatLng) = view.width / 2.0 + (worldX(latLng) - camera.centerX) * camera.scale

    /**
     * World y grows southwards, as screen y does, so north is drawn at the top without any flip.
     */
    private fun screenY(camera: Camera, latLng: LatLng) = view.height / 2.0 + (worldY(latLng) - camera.centerY) * camera.scale

    private fun worldX(latLng: LatLng) = (latLng.longitude + 180) / 360

    private fun worldY(latLng: LatLng): Double {
        // Clamping keeps the logarithm finite; at ±90 degrees the fraction would be infinite or
        // zero. Example: latitude 0 gives ln 1 = 0, so y = 0.5.
        val sinLatitude = sin(min(MAX_LATITUDE, maxOf(-MAX_LATITUDE, latLng.latitude)) * PI / 180)
        return 0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)
    }

    companion object {
        private const val MAX_ZOOM = 21f
        private const val MAX_LATITUDE = 85.05112878
    }
}
