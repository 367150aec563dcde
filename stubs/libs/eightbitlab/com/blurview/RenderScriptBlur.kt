// Stand-in for the BlurView library's RenderScriptBlur (eightbitlab.com.blurview; not served here). RenderScript
// is not used: this blurs in software, with a horizontal and a vertical box-blur pass over the bitmap's pixels.
// Only the members the app calls.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Bitmap

@Suppress("UNUSED_PARAMETER")
class RenderScriptBlur(context: Context) {

    /** Blurs the bitmap in place and returns it. */
    fun blur(bitmap: Bitmap, radius: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val r = radius.toInt().coerceAtLeast(1)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        boxBlur(pixels, w, h, r, 1, w)
        boxBlur(pixels, h, w, r, w, 1)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /** Averages each pixel with its neighbours within r along one axis (step), for every line (lineStep). */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[l * lineStep + i * step]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0
                val from = maxOf(0, i - r)
                val to = minOf(length - 1, i + r)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; red += (c shr 16) and 255; g += (c shr 8) and 255; b += c and 255
                }
                val n = to - from + 1
                pixels[l * lineStep + i * step] = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
