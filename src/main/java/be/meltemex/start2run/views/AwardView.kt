/*
 * Blurred overlay view that shows an earned award and, for record awards only, the stats of the
 * run that earned it. The layout is inflated in init. The blur is wired to the parent only on
 * attach, because the parent is not available before that.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.formatDistance
import be.meltemex.start2run.extensions.formatOneDecimal
import be.meltemex.start2run.extensions.toKilometerPerHour
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Award
import be.meltemex.start2run.model.EarnedAward
import be.meltemex.start2run.model.RunSession
import be.meltemex.start2run.utils.DateTimeUtil

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import kotlinx.android.synthetic.main.view_award.view.*

class AwardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BlurView(context, attrs, defStyleAttr) {

    // Invoked by the close button. The view does not hide itself, so the owner must remove or hide
    // it.
    var onCloseClickedListener: (() -> Unit)? = null


    init {
        LayoutInflater.from(context).inflate(R.layout.view_award, this)
        setOverlayColor(ContextCompat.getColor(context, R.color.general_blur_overlay))


        // Being focusable and clickable lets the overlay take touches and focus itself, so they do
        // not fall through to views underneath.
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true

        buttonClose.setOnClickListener { onCloseClickedListener?.invoke() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The layout editor preview skips the blur setup.
        if (isInEditMode) return
        // The blur samples the parent's content. If the parent is not a ViewGroup, no blur is set
        // up.
        parent.let { it as? ViewGroup }?.let {
            setupWith(it)
                    .setBlurAlgorithm(RenderScriptBlur(context))
                    .setBlurRadius(10f)
                    .setBlurAutoUpdate(true)
        }
    }

    // The date and time both come from the award's createdAt. Distance, effective time, speed and
    // calories come from the run session.
    fun setAward(earnedAward: EarnedAward, award: Award, runSession: RunSession) {
        ImageLoader.loadImage(imageViewAward, award.image.originalUrl)

        textViewAwardName.text = award.title
        textViewAwardDescription.text = award.description
        textViewDate.text = DateTimeUtil.formatDate(earnedAward.createdAt)
        textViewTime.text = DateTimeUtil.formatTime(earnedAward.createdAt)
        // Distance is truncated to an Int before formatting, so 5432.9 becomes 5432.
        textViewDistance.text = runSession.distance.toInt().formatDistance()
        textViewEffectiveTime.text = DateTimeUtil.formatElapsedTime(runSession.effectiveTime, true)
        textViewSpeed.text = runSession.averageSpeed.toKilometerPerHour().formatOneDecimal()
        textViewCalories.text = context.getString(R.string.award_calories, runSession.calories.toString())
        // The stats group is shown only for RECORD awards, although its texts are filled for every
        // category.
        groupTrainingStats.isVisible = award.category == Award.Category.RECORD
    }
}
