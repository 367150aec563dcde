package be.meltemex.start2run.views.map

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

/**
 * Shows a Map: its polylines on a plain background. There are no tiles to load, so the lifecycle
 * calls have nothing to do and the map is handed out at once.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : View(context, attrs, defStyle) {

    private val map = Map(this)

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onResume() {}

    fun onPause() {}

    fun onSaveInstanceState(outState: Bundle) {}

    fun onDestroy() {}

    fun getMapAsync(callback: (Map) -> Unit) {
        callback(map)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.draw(canvas)
    }
}
