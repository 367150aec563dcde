// Stand-in for be.nextapps.core (the app maker's own library, not available): a MaterialButton that, while
// loading, swaps its text for the loading text (none by default) and draws a spinning progress arc in its
// middle; stopLoading gives the text back. Written from the app's callers.
package be.nextapps.core.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.google.android.material.R
import com.google.android.material.button.MaterialButton

class LoadingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

    private var loading = false
    private var textBeforeLoading: CharSequence? = null
    private var startAngle = 0f
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3 * resources.displayMetrics.density
    }

    fun startLoading(loadingText: CharSequence = "") {
        if (!loading) textBeforeLoading = text
        loading = true
        text = loadingText
        invalidate()
    }

    fun stopLoading() {
        if (!loading) return
        loading = false
        text = textBeforeLoading
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!loading) return
        progressPaint.color = currentTextColor
        val radius = minOf(width, height) / 4f
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, startAngle, 270f, false, progressPaint)
        startAngle = (startAngle + 12f) % 360f
        postInvalidateOnAnimation()
    }
}
