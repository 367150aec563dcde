/*
 * Renders a session summary into a 1000x1000 px view that is never shown on screen, and hands a
 * bitmap of that view to a callback once its background image and both route tracks have finished.
 * setData stores the texts and waypoints. setBackground maps the background to a view style,
 * rebuilds and fills the view only when the style differs, and then loads the background image.
 * Three flags record readiness: the image load sets one and each track update sets another. After
 * each of these events onPartOfViewReady runs, and it draws the view into a bitmap only when all
 * three flags are set.
 */
package be.meltemex.start2run.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.ui.session.model.ShareBackground
import be.meltemex.start2run.utils.location.LatLng
import be.meltemex.start2run.views.RunTrackView
import be.meltemex.start2run.views.ShareView

class ShareHelper(private val context: Context) {

    private var schemeName: String = ""
    private var trainingName: String = ""
    private var distance: String = ""
    private var speed: String = ""
    private var time: String = ""
    private var wayPoints: List<LatLng> = emptyList()

    /**
     * Read only when a part reports ready, so a callback registered after the last part has
     * finished is not called until some part reports again.
     */
    private var onBitmapReady: ((Bitmap) -> Unit)? = null
    /**
     * Cleared by every setBackground. The two track flags are cleared only when createView builds
     * a new view, so a background change that keeps the style waits on the image alone.
     */
    private var imageReady = false
    private var trackViewSmallReady = false
    private var trackViewLargeReady = false
    /**
     * Null until the first setBackground, so the first call always differs from it and builds the
     * view.
     */
    private var style: ShareView.Style? = null
    /**
     * Set only by createView, so any access before the first setBackground throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: ShareView

    fun setData(
        schemeName: String,
        trainingName: String,
        distance: String,
        speed: String,
        time: String,
        wayPoints: List<LatLng>
    ) {
        this.schemeName = schemeName
        this.trainingName = trainingName
        this.distance = distance
        this.speed = speed
        this.time = time
        this.wayPoints = wayPoints
    }

    fun setBackground(background: ShareBackground) {
        // Coach and Camera both map to PHOTO, so switching between them keeps the current view and
        // its track readiness.
        val style = when (background) {
            is ShareBackground.Generic -> ShareView.Style.GENERIC
            is ShareBackground.Coach -> ShareView.Style.PHOTO
            is ShareBackground.Camera -> ShareView.Style.PHOTO
        }

        // The view is rebuilt only when the style changes, and setData values reach it only then.
        // So setData must come before the first setBackground, and trainingName also decides
        // trainingTextVisible.
        if (style != this.style) {
            this.style = style
            createView(style)
            showDataOnView()
        }

        // Cleared before the load starts, so the bitmap waits for this background's image.
        imageReady = false

        val image = view.findViewById<ImageView>(R.id.imageViewBackground)
        ImageLoader.loadImage(
            image,
            background.imageUrl,
            transformation = ImageLoader.Transformation.RoundedCorners(cornerRes = R.dimen.share_image_corners),
            onRequestDone = {
                imageReady = true
                onPartOfViewReady()
            }
        )
    }

    fun getShareBitmapWhenReady(onBitmapReady: (Bitmap) -> Unit) {
        this.onBitmapReady = onBitmapReady
    }

    private fun createView(style: ShareView.Style) {
        // trainingTextVisible is fixed when the view is built, from the trainingName held at that
        // moment; an empty name hides the training text until a style change rebuilds the view.
        this.view = ShareView(
            context = context,
            size = SHARE_IMAGE_SIZE,
            trainingTextVisible = trainingName.isNotEmpty(),
            style = style
        )
        // The view has no parent window, so this exact 1000 px measure and layout is the only
        // thing that sizes it before drawing.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(SHARE_IMAGE_SIZE, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(SHARE_IMAGE_SIZE, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, SHARE_IMAGE_SIZE, SHARE_IMAGE_SIZE)

        // Registered here, before showDataOnView hands the tracks their coordinates.
        trackViewLargeReady = false
        view.findViewById<RunTrackView>(R.id.runTrackViewLarge)
            .setOnTrackUpdatedListener {
                trackViewLargeReady = true
                onPartOfViewReady()
            }

        trackViewSmallReady = false
        view.findViewById<RunTrackView>(R.id.runTrackViewSmall)
            .setOnTrackUpdatedListener {
                trackViewSmallReady = true
                onPartOfViewReady()
            }
    }

    private fun showDataOnView() {
        view.findViewById<TextView>(R.id.textViewSchemeName).text = schemeName
        view.findViewById<TextView>(R.id.textViewTrainingName).text = trainingName
        view.findViewById<TextView>(R.id.textViewDistance).text = distance
        view.findViewById<TextView>(R.id.textViewSpeed).text = speed
        view.findViewById<TextView>(R.id.textViewTime).text = time

        view.findViewById<RunTrackView>(R.id.runTrackViewSmall).setCoordinates(wayPoints)
        view.findViewById<RunTrackView>(R.id.runTrackViewLarge).setCoordinates(wayPoints)

        // The texts give the value columns their widths, so the view is measured and laid out again.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(SHARE_IMAGE_SIZE, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(SHARE_IMAGE_SIZE, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, SHARE_IMAGE_SIZE, SHARE_IMAGE_SIZE)
    }

    private fun onPartOfViewReady() {
        // Example: both tracks report first, giving false, true, true, so nothing is drawn; the
        // image finishing then makes all three true and the bitmap is delivered.
        if (imageReady && trackViewLargeReady && trackViewSmallReady) {
            onBitmapReady?.invoke(createShareImage())
        }
    }

    private fun createShareImage(): Bitmap {
        // ARGB_8888 uses 4 bytes per pixel, so each bitmap takes about 4,000,000 bytes, and a new
        // one is made every time this runs.
        val bitmap = Bitmap.createBitmap(
            SHARE_IMAGE_SIZE,
            SHARE_IMAGE_SIZE,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    companion object {
        /**
         * Side length in pixels, shared by the measure specs, the layout bounds and the bitmap.
         */
        private const val SHARE_IMAGE_SIZE = 1000
    }
}
