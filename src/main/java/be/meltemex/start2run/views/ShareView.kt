/*
 * Builds a share image by inflating view_share into this ConstraintLayout and rescaling its
 * spacings, text sizes, logo, dividers and run tracks to a requested pixel width. At construction
 * each dimension resource is divided by share_image_width, which gives a fraction of the width.
 * The size-taking constructor multiplies those fractions by its size in updateViewSizes, sets the
 * training name visibility, and then applies colors and visibility through updateViewStyle. Both
 * update methods look child views up by id, so they depend on the layout already being inflated by
 * the init block.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.applyTint

/**
 * The overloads let it be inflated from XML, but that path only inflates the layout; scaling and
 * styling happen only through the constructor that takes a size.
 */
class ShareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /*
     * View sizes are relative to the width.
     */
    private val shareViewWidth    = context.resources.getDimension(R.dimen.share_image_width)
    /**
     * Each field is a unitless fraction, the resource size in pixels over the design width in
     * pixels. For example, a 16 px spacing against a 1080 px design width gives about 0.0148,
     * which becomes 8 px for a size of 540.
     */
    private val spacingRegularRelative = context.resources.getDimension(R.dimen.spacing_regular) / shareViewWidth
    private val spacingSmallRelative = context.resources.getDimension(R.dimen.spacing_small) / shareViewWidth
    private val spacingXxsmallRelative = context.resources.getDimension(R.dimen.spacing_xxsmall) / shareViewWidth
    /**
     * Text fractions stay Float and are later set with COMPLEX_UNIT_PX, so the scaled pixel value
     * is used as is, with no user font scale applied on top.
     */
    private val textSizeXlargeRelative = context.resources.getDimension(R.dimen.share_textSize_xlarge_unscaled) / shareViewWidth
    private val textSizeRegularRelative = context.resources.getDimension(R.dimen.share_textSize_regular_unscaled) / shareViewWidth
    private val textSizeXsmallRelative = context.resources.getDimension(R.dimen.share_textSize_xsmall_unscaled) / shareViewWidth
    private val logoSizeRelative = context.resources.getDimension(R.dimen.share_logo) / shareViewWidth
    private val dividerSizeRelative = context.resources.getDimension(R.dimen.general_divider) / shareViewWidth
    private val shareTrackSizeRelative = context.resources.getDimension(R.dimen.share_track_small) / shareViewWidth

    // Small track
    private val runTrackLocationEndSmallRelative = context.resources.getDimension(R.dimen.run_track_location_end_small) / shareViewWidth
    private val runTrackLocationStartSmallRelative = context.resources.getDimension(R.dimen.run_track_location_start_small) / shareViewWidth
    private val runTrackLocationStrokeSmallRelative = context.resources.getDimension(R.dimen.run_track_location_stroke_small) / shareViewWidth
    private val runTrackLineSmallRelative= context.resources.getDimension(R.dimen.run_track_line_small) / shareViewWidth

    // Large track
    private val runTrackLocationEndLargeRelative = context.resources.getDimension(R.dimen.run_track_location_end_large) / shareViewWidth
    /**
     * These mirror the small set and feed runTrackViewLarge; both sets are scaled and applied
     * whatever the style shows.
     */
    private val runTrackLocationStartLargeRelative = context.resources.getDimension(R.dimen.run_track_location_start_large) / shareViewWidth
    private val runTrackLocationStrokeLargeRelative = context.resources.getDimension(R.dimen.run_track_location_stroke_large) / shareViewWidth
    private val runTrackLineLargeRelative= context.resources.getDimension(R.dimen.run_track_line_large) / shareViewWidth

    init {
        // Init blocks run before any secondary constructor body, so the children exist when the
        // update methods call findViewById; passing this as root attaches the inflated views
        // directly to the ShareView.
        LayoutInflater.from(context).inflate(R.layout.view_share, this)
    }

    /**
     * size is the target width in pixels that every fraction is multiplied by, and style defaults
     * to PHOTO. Sizes are set first, then the training name visibility, then the style.
     */
    constructor(context: Context, size: Int, trainingTextVisible: Boolean, style: Style = Style.PHOTO): this(context) {
        updateViewSizes(size)
        // Show/hide training name
        findViewById<TextView>(R.id.textViewTrainingName).visibility = when (trainingTextVisible) {
            true  -> View.VISIBLE
            false -> View.GONE
        }
        // Set style (e.g. text colors)
        updateViewStyle(style)
    }

    /**
     * @param shareViewWidth Width of the view.
     */
    private fun updateViewSizes(shareViewWidth: Int) {

        // Here shareViewWidth is the Int parameter, which shadows the Float field used to build
        // the fractions. Spacings, logo, divider and track box sizes are truncated by toInt, so
        // 7.9 becomes 7 px; text and track stroke sizes keep their fractions.
        val spacingRegular = (spacingRegularRelative * shareViewWidth).toInt()
        val spacingSmall = (spacingSmallRelative * shareViewWidth).toInt()
        val spacingXxsmall = (spacingXxsmallRelative * shareViewWidth).toInt()
        val textSizeXlargePx = textSizeXlargeRelative * shareViewWidth
        val textSizeRegularPx = textSizeRegularRelative * shareViewWidth
        val textSizeXsmallPx = textSizeXsmallRelative * shareViewWidth
        val logoSizePx= (logoSizeRelative * shareViewWidth).toInt()
        val dividerSizePx = (dividerSizeRelative * shareViewWidth).toInt()
        val shareTrackSizePx = (shareTrackSizeRelative * shareViewWidth).toInt()

        // runTrack
        val runTrackLocationEndSmallPx = runTrackLocationEndSmallRelative * shareViewWidth
        val runTrackLocationStartSmallPx = runTrackLocationStartSmallRelative * shareViewWidth
        val runTrackLocationStrokeSmallPx = runTrackLocationStrokeSmallRelative * shareViewWidth
        val runTrackLineSmallPx= runTrackLineSmallRelative * shareViewWidth
        
        val runTrackLocationEndLargePx = runTrackLocationEndLargeRelative * shareViewWidth
        val runTrackLocationStartLargePx = runTrackLocationStartLargeRelative * shareViewWidth
        val runTrackLocationStrokeLargePx = runTrackLocationStrokeLargeRelative * shareViewWidth
        val runTrackLineLargePx= runTrackLineLargeRelative * shareViewWidth

        findViewById<ConstraintLayout>(R.id.layoutHeader).let {
            it.setPaddingRelative(spacingSmall, spacingSmall, spacingSmall, 0)
        }
        findViewById<ImageView>(R.id.imageViewLogo).let {
            it.updateLayoutParams {
                width = logoSizePx
                height = logoSizePx
            }
        }
        findViewById<TextView>(R.id.textViewSchemeName).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXlargePx)
            // The typed updateLayoutParams casts the current params to MarginLayoutParams and
            // throws ClassCastException if the view holds another params type.
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingSmall
            }
        }
        findViewById<TextView>(R.id.textViewTrainingName).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeRegularPx)
        }
        // Headers and values in each column share the same start and end margins: regular spacing
        // at the start of speed and the end of distance, extra-small spacing on the other sides.
        findViewById<TextView>(R.id.textViewSpeedHeader).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXsmallPx)
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingRegular
                marginEnd = spacingXxsmall
            }
        }
        findViewById<TextView>(R.id.textViewSpeed).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXlargePx)
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingRegular
                marginEnd = spacingXxsmall
            }
        }
        // Only the divider width is scaled; its height stays as inflated.
        findViewById<View>(R.id.viewDividerSpeed).let {
            it.updateLayoutParams {
                width = dividerSizePx
            }
        }
        findViewById<TextView>(R.id.textViewTimeHeader).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXsmallPx)
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingXxsmall
                marginEnd = spacingXxsmall
            }
        }
        findViewById<TextView>(R.id.textViewTime).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXlargePx)
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingXxsmall
                marginEnd = spacingXxsmall
                bottomMargin = spacingRegular
            }
        }
        findViewById<View>(R.id.viewDividerDistance).let {
            it.updateLayoutParams {
                width = dividerSizePx
            }
        }
        findViewById<TextView>(R.id.textViewDistanceHeader).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXsmallPx)
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingXxsmall
                marginEnd = spacingRegular
            }
        }
        findViewById<TextView>(R.id.textViewDistance).let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXlargePx)
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                marginStart = spacingXxsmall
                marginEnd = spacingRegular
            }
        }
        // Only the small track is resized here, to a square of shareTrackSizePx with small spacing
        // at its end and bottom; the large track keeps its inflated layout params and gets only
        // padding and sizes.
        findViewById<RunTrackView>(R.id.runTrackViewSmall).let {
            it.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                width = shareTrackSizePx
                height = shareTrackSizePx
                marginEnd = spacingSmall
                bottomMargin = spacingSmall
            }
        }
        findViewById<RunTrackView>(R.id.runTrackViewSmall).setPaddingRelative(
            spacingXxsmall, spacingXxsmall, spacingXxsmall, spacingXxsmall)
        findViewById<RunTrackView>(R.id.runTrackViewSmall).setSizes(
            runTrackLineSmallPx, runTrackLocationEndSmallPx, runTrackLocationStartSmallPx, runTrackLocationStrokeSmallPx)


        findViewById<RunTrackView>(R.id.runTrackViewLarge).setPaddingRelative(
                spacingSmall, spacingSmall, spacingSmall, spacingSmall)
        findViewById<RunTrackView>(R.id.runTrackViewLarge).setSizes(
                runTrackLineLargePx, runTrackLocationEndLargePx, runTrackLocationStartLargePx, runTrackLocationStrokeLargePx)
    }

    /**
     * PHOTO shows the overlay and bottom gradient, puts a gradient behind the header, tints the
     * logo, shows the small track and hides the large one, and colors the titles and values with
     * the primary color and the three headers with the secondary color.
     */
    private fun updateViewStyle(style: Style) {
        when(style) {
            Style.PHOTO -> {
                val textColorPrimary = ContextCompat.getColor(context, R.color.text_white)
                val textColorSecondary = ContextCompat.getColor(context, R.color.text_gray_light)
                findViewById<View>(R.id.viewOverlay).visibility = View.VISIBLE
                findViewById<View>(R.id.viewGradientBottom).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.layoutHeader).setBackgroundResource(R.drawable.gradient_share_header)
                // applyTint runs only when the drawable resolves; if getDrawable returns null,
                // null is passed and the image view is cleared.
                findViewById<ImageView>(R.id.imageViewLogo).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_logo_xsmall)?.applyTint(
                    ContextCompat.getColor(context, R.color.share_logo_photo)
                    ))
                findViewById<RunTrackView>(R.id.runTrackViewSmall).visibility = View.VISIBLE
                // GONE removes the large track from layout, so it takes no space while the small
                // track is shown.
                findViewById<RunTrackView>(R.id.runTrackViewLarge).visibility = View.GONE
                findViewById<TextView>(R.id.textViewSchemeName).setTextColor(textColorPrimary)
                findViewById<TextView>(R.id.textViewTrainingName).setTextColor(textColorPrimary)
                findViewById<TextView>(R.id.textViewSpeedHeader).setTextColor(textColorSecondary)
                findViewById<TextView>(R.id.textViewTimeHeader).setTextColor(textColorSecondary)
                findViewById<TextView>(R.id.textViewDistanceHeader).setTextColor(textColorSecondary)
                findViewById<TextView>(R.id.textViewSpeed).setTextColor(textColorPrimary)
                findViewById<TextView>(R.id.textViewTime).setTextColor(textColorPrimary)
                findViewById<TextView>(R.id.textViewDistance).setTextColor(textColorPrimary)
            }
            Style.GENERIC -> {

            }
        }
    }

    /**
     * Chooses the color and visibility set that updateViewStyle applies.
     */
    enum class Style {
        PHOTO, GENERIC
    }
}
