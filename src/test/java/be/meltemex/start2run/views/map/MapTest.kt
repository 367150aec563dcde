/*
 * Checks how the app's map view fits its camera. mapOfSize lays out a view at an exact size and
 * takes the map handed to getMapAsync. Each case moves the camera over two points, builds a
 * projection and compares their screen positions.
 */
package be.meltemex.start2run.views.map

import android.graphics.Point
import android.view.View
import be.meltemex.start2run.utils.location.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapTest {

    private fun mapOfSize(width: Int, height: Int): Map {
        val view = MapView(RuntimeEnvironment.getApplication())
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        lateinit var map: Map
        // The map is read right after this line, so the callback must run before returning;
        // otherwise the lateinit read throws.
        view.getMapAsync { map = it }
        return map
    }

    @Test
    fun cameraFitsTheRouteInsideThePaddingUpToTheMaxZoom() {
        val map = mapOfSize(200, 100)
        val west = LatLng(0.0, 0.0)
        val east = LatLng(0.0, 1.0)
        // 10 % of the width on each side, centred vertically.
        map.moveCamera(listOf(west, east), paddingAsPercentage = 10)
        map.createProjection()
        // A width of 200 with 10 % padding leaves 20 px on each side, so the points land at x 20
        // and 180; y 50 is half the height of 100.
        assertEquals(Point(20, 50), map.getScreenLocationInProjection(west))
        assertEquals(Point(180, 50), map.getScreenLocationInProjection(east))

        // A route a tenth of a metre long is held at zoom 17 instead of filling the view.
        val nearEast = LatLng(0.0, 0.000001)
        map.moveCamera(listOf(west, nearEast), padding = 10)
        map.setMaxZoom(17f)
        map.createProjection()
        // Both points map to the centre of the 200 by 100 view, since at zoom 17 their separation
        // rounds to zero pixels.
        assertEquals(Point(100, 50), map.getScreenLocationInProjection(west))
        assertEquals(Point(100, 50), map.getScreenLocationInProjection(nearEast))
    }
}
