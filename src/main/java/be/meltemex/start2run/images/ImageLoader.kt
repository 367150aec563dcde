/*
 * Wraps Glide for loading images into views and for saving images to files ahead of time. init
 * must run first, because downloadImages uses the stored request manager and getImageFile uses the
 * stored files directory. downloadImages writes each URL's bitmap to a file that getImageFile
 * names from the URL. loadImage can load that file instead of the URL when useCachedFile is set.
 * It also maps the Transformation choice onto Glide crop or transform options, for both the main
 * request and an optional backup request.
 */
package be.meltemex.start2run.images

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import be.meltemex.start2run.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream

object ImageLoader {

    fun init(context: Context) {
        glideRequests = GlideApp.with(context)
        filesDir = context.filesDir
    }

    @SuppressLint("CheckResult")
    fun loadImage(
        view: ImageView,
        url: String?,
        backupUrl: String? = null,
        drawableRes: Int? = null,
        placeholderRes: Int? = null,
        placeholderDrawable: Drawable? = null,
        useCachedFile: Boolean = false,
        transformation: Transformation = Transformation.None,
        onRequestDone: (() -> Unit)? = null
    ) {
        // A cached file is used only if it is requested, a URL is given and the file already
        // exists; otherwise the URL itself is loaded.
        val cachedFile = if (useCachedFile && url != null) {
            val file = getImageFile(url)
            if (file.exists()) {
                file
            } else {
                null
            }
        } else {
            null
        }

        val request = GlideApp.with(view)
                .let {
                    // A drawable resource takes precedence over both the URL and any cached file.
                    if (drawableRes != null) {
                        it.load(drawableRes)
                    } else {
                        it.load(cachedFile ?: url)
                    }
                }.apply {
                    if (onRequestDone != null) {
                        listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                onRequestDone()
                                // Returning false lets Glide carry on with its normal handling,
                                // such as showing the error request or the image, so the callback
                                // only observes the outcome.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                onRequestDone()
                                return false
                            }
                        })
                    }
                    if (placeholderRes != null) {
                        placeholder(placeholderRes)
                    }
                    // If both placeholders are given, this later call replaces the resource
                    // placeholder in Glide's options, so the drawable wins.
                    if (placeholderDrawable != null) {
                        placeholder(placeholderDrawable)
                    }
                    if (backupUrl != null) {
                        // The backup request repeats the placeholders and the transformation, so
                        // that the fallback image looks like the primary one.
                        error(
                            Glide.with(view.context)
                                .load(backupUrl)
                                .apply {
                                    if (placeholderRes != null) {
                                        placeholder(placeholderRes)
                                    }
                                    if (placeholderDrawable != null) {
                                        placeholder(placeholderDrawable)
                                    }

                                    when (transformation) {
                                        is Transformation.Circle -> circleCrop()
                                        is Transformation.RoundedCorners -> transform(
                                            CenterCrop(),
                                            RoundedCorners(view.context.resources.getDimensionPixelSize(transformation.cornerRes))
                                        )
                                        is Transformation.Header -> transform(
                                            CenterCrop(),
                                            HeaderTransformation(view.context.resources.getDimensionPixelSize(R.dimen.spacing_large))
                                        )
                                        is Transformation.Crop -> centerCrop()
                                        is Transformation.None -> {}
                                    }
                                }
                        )
                    }
                    when (transformation) {
                        is Transformation.Circle -> circleCrop()
                        is Transformation.RoundedCorners -> transform(
                            CenterCrop(),
                            RoundedCorners(view.context.resources.getDimensionPixelSize(transformation.cornerRes))
                        )
                        is Transformation.Header -> transform(
                            CenterCrop(),
                            HeaderTransformation(view.context.resources.getDimensionPixelSize(R.dimen.spacing_large))
                        )
                        is Transformation.Crop -> centerCrop()
                        is Transformation.None -> {}
                    }
                }

        request.into(view)
    }

    /**
     * Each URL becomes its own Completable, and flatMapCompletable runs them together. The result
     * completes when all of them finish, fails if any fails, and completes at once for no URLs.
     * Two equal URLs can both download, because each checks for the file before either has written
     * it.
     */
    fun downloadImages(vararg urls: String): Completable =
            Observable.fromIterable(urls.toList())
                    .flatMapCompletable { url ->
                        val file = getImageFile(url)
                        if (file.exists()) {
                            Completable.complete()
                        } else {
                            // submit().get() blocks until the bitmap is ready, so the returned
                            // Completable should be subscribed to off the main thread.
                            Single.fromCallable {
                                glideRequests.asBitmap()
                                        .load(url)
                                        .submit()
                                        .get()
                            }.doOnSuccess { bitmap ->
                                FileOutputStream(file).use { output ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output) /* save image to file */
                                }
                            }.ignoreElement()
                        }
                    }

    /**
     * The directory is created on every call if it is missing. Equal URLs map to the same name
     * through hashCode, which is how loadImage finds files that downloadImages wrote.
     */
    private fun getImageFile(url: String): File =
            File(filesDir, "downloaded_images").apply { mkdirs() }
                    .let { File(it, "image_${url.hashCode()}.jpg") }

    /**
     * loadImage's two when blocks turn each variant into a Glide option. RoundedCorners holds a
     * dimension resource whose pixel size becomes the corner radius.
     */
    sealed class Transformation {
        object Circle : Transformation()
        class RoundedCorners(val cornerRes: Int) : Transformation()
        object Header : Transformation()
        object Crop : Transformation()
        object None : Transformation()
    }

    /**
     * Set only by init; using it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var glideRequests: GlideRequests
    private lateinit var filesDir: File
}
