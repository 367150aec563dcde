/*
 * Clips a loaded image for Glide so that its top and sides stay straight and its bottom edge is a
 * downward curve. The public transform resolves Target.SIZE_ORIGINAL to the bitmap's own size and
 * fetches Glide's bitmap pool. It then calls the private transform, which draws a black path mask
 * and paints the source bitmap through it. Equality, hashing and the disk cache key all depend
 * only on bottomCornersPadding, so Glide treats instances with equal padding as one cache entry.
 */
package be.meltemex.start2run.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.request.target.Target
import java.security.MessageDigest

class HeaderTransformation(private val bottomCornersPadding: Int) : Transformation<Bitmap> {

    override fun transform(
        context: Context,
        resource: Resource<Bitmap>,
        outWidth: Int,
        outHeight: Int
    ): Resource<Bitmap> {
        // Rejects zero or negative sizes unless the size is the SIZE_ORIGINAL sentinel, which
        // means keep the source dimension.
        if (outWidth <= 0 && outWidth != Target.SIZE_ORIGINAL || outHeight <= 0 && outHeight != Target.SIZE_ORIGINAL) {
            throw IllegalArgumentException(
                "Cannot apply transformation on width: $outWidth or height: $outHeight less than or equal to zero and not Target.SIZE_ORIGINAL"
            )
        }
        val bitmapPool = Glide.get(context).bitmapPool
        val toTransform = resource.get()
        val targetWidth = if (outWidth == Target.SIZE_ORIGINAL) toTransform.width else outWidth
        val targetHeight = if (outHeight == Target.SIZE_ORIGINAL) toTransform.height else outHeight
        val transformed = transform(context.applicationContext, bitmapPool, toTransform, targetWidth, targetHeight)
        // A new bitmap is wrapped in a BitmapResource tied to the pool, so Glide can return it to
        // the pool once it is released.
        return if (toTransform == transformed) resource else BitmapResource(transformed, bitmapPool)
    }

    // Clips the bitmap to a shape whose bottom edge curves downwards in the middle
    private fun transform(
        context: Context,
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        val path = Path().apply {
            reset()
            moveTo(0F, 0F)
            lineTo(width.toFloat(), 0F)
            lineTo(width.toFloat(), height.toFloat() - bottomCornersPadding)
            // The corners end bottomCornersPadding above the bottom, and the control point sits
            // the same distance below it. A quadratic curve is therefore lowest at its midpoint,
            // exactly on the bottom edge: with height 200 and padding 20, the sides end at y=180
            // and the centre reaches y=200.
            quadTo(width.toFloat() / 2, height.toFloat() + bottomCornersPadding, 0F, height.toFloat() - bottomCornersPadding)
            close()
        }

        // Alpha must be enabled so the area outside the path stays transparent instead of being
        // drawn opaque.
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888).apply {
            setHasAlpha(true)
            density = toTransform.density
        }
        val canvas = Canvas(result)
        // The mask has to be drawn first, because the SRC_IN paint keeps only the source pixels
        // that land on the mask's opaque area.
        canvas.drawPath(path, maskPaint)
        canvas.drawBitmap(toTransform, 0F, 0F, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Appending the padding to the versioned ID gives each padding its own disk cache entry.
        // Raising VERSION makes earlier cached results stop matching.
        messageDigest.update((ID + bottomCornersPadding).toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean = (other is HeaderTransformation) && (other.bottomCornersPadding == bottomCornersPadding)

    override fun hashCode(): Int = 36268424 + 10 * bottomCornersPadding

    override fun toString(): String = "HeaderTransformation(bottomCornersPadding=$bottomCornersPadding)"

    private val paint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    private val maskPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = Color.BLACK
    }

    companion object {
        private const val VERSION = 1
        private const val ID = "be.meltemex.start2run.images.HeaderTransformation.$VERSION"
    }
}
