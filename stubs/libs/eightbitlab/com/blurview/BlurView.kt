// Stand-in for the BlurView library's BlurView (eightbitlab.com.blurview; not served here): a FrameLayout that
// draws a blurred copy of what its root view shows behind it, tinted with the overlay colour, under its own
// children. Only the members the app calls.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

open class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var overlayColor = Color.TRANSPARENT
    private var root: ViewGroup? = null
    private var algorithm: RenderScriptBlur? = null
    private var radius = 16f
    private var autoUpdate = true
    private var blurred: Bitmap? = null
    private var drawingRoot = false

    init {
        setWillNotDraw(false)
    }

    fun setOverlayColor(color: Int) {
        overlayColor = color
        invalidate()
    }

    /** Blurs what root draws behind this view; the setters below chain on the returned view. */
    fun setupWith(root: ViewGroup): BlurView {
        this.root = root
        blurred = null
        invalidate()
        return this
    }

    fun setBlurAlgorithm(algorithm: RenderScriptBlur): BlurView {
        this.algorithm = algorithm
        return this
    }

    fun setBlurRadius(radius: Float): BlurView {
        this.radius = radius
        return this
    }

    /** With auto update, the blur is redone on every draw; otherwise only once. */
    fun setBlurAutoUpdate(enabled: Boolean): BlurView {
        autoUpdate = enabled
        return this
    }

    override fun draw(canvas: Canvas) {
        // root.draw below draws this view again: that inner pass draws nothing.
        if (drawingRoot) return
        val root = root
        val algorithm = algorithm
        if (root != null && algorithm != null && width > 0 && height > 0) {
            if (autoUpdate || blurred == null) blurred = blurBehind(root, algorithm)
            blurred?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
        }
        canvas.drawColor(overlayColor)
        super.draw(canvas)
    }

    private fun blurBehind(root: ViewGroup, algorithm: RenderScriptBlur): Bitmap {
        val bitmap = Bitmap.createBitmap(
            maxOf(1, (width / SCALE).toInt()), maxOf(1, (height / SCALE).toInt()), Bitmap.Config.ARGB_8888
        )
        val rootLocation = IntArray(2).also { root.getLocationInWindow(it) }
        val location = IntArray(2).also { getLocationInWindow(it) }
        val canvas = Canvas(bitmap)
        canvas.scale(1 / SCALE, 1 / SCALE)
        canvas.translate((rootLocation[0] - location[0]).toFloat(), (rootLocation[1] - location[1]).toFloat())
        drawingRoot = true
        try {
            root.draw(canvas)
        } finally {
            drawingRoot = false
        }
        return algorithm.blur(bitmap, radius / SCALE)
    }

    private companion object {
        const val SCALE = 4f
    }
}
