/*
 * Shows one heart rate zone: an indicator icon and line, a title and a BPM range, all tinted with
 * the zone's colour, plus an optional manual input group. setInputMode switches between a compact
 * layout and the input layout by rewriting constraints with an animated transition. The init block
 * puts the view in the compact layout right after inflating.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import be.meltemex.start2run.R
import be.meltemex.start2run.model.IntensityLevel
import kotlinx.android.synthetic.main.view_heart_rate_zone.view.*

class HeartRateZoneView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Inflates with this as the root, so the layout's views become children and the synthetic
        // view references below resolve.
        LayoutInflater.from(context).inflate(R.layout.view_heart_rate_zone, this)
        setInputMode(false)
    }

    fun setIntensityLevel(intensityLevel: IntensityLevel) {
        val color = ContextCompat.getColor(context, intensityLevel.colorRes)

        imageIndicator.setImageResource(intensityLevel.iconResVertival)
        imageIndicator.setColorFilter(color)
        imageLineIndicator.setColorFilter(color)
        textBpm.setTextColor(color)
        textIntensity.text = context.getString(intensityLevel.titleRes)
        textIntensity.setTextColor(color)
    }

    fun setHeartRateRange(minBpm: Int, maxBpm: Int) {
        textBpm.text = context.getString(R.string.editHeartRate_BPM, minBpm.toString(), maxBpm.toString())
    }

    fun setHeartRateVisible(visible: Boolean) {
        textBpm.isVisible = visible
    }

    fun setInputMode(inputMode: Boolean) {
        groupManualHeartRateInput.isVisible = inputMode

        // Clones the current constraints so only two things change. Compact mode pins the
        // indicator to the parent bottom and centres the title at bias 0.5; input mode frees the
        // indicator's bottom and moves the title to bias 0.
        ConstraintSet().apply {
            clone(this@HeartRateZoneView)

            if (!inputMode) {
                connect(imageIndicator.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                setVerticalBias(textIntensity.id, 0.5F)
            } else {
                setVerticalBias(textIntensity.id, 0F)
                clear(imageIndicator.id, ConstraintSet.BOTTOM)
            }

            // Must come before applyTo so the constraint change is captured and animated.
            TransitionManager.beginDelayedTransition(this@HeartRateZoneView)
            applyTo(this@HeartRateZoneView)
        }

        // The left margin is always spacing_regular; the top margin is spacing_regular only in
        // input mode.
        imageIndicator.updateLayoutParams<MarginLayoutParams> {
            setMargins(resources.getDimensionPixelSize(R.dimen.spacing_regular), if (inputMode) resources.getDimensionPixelSize(R.dimen.spacing_regular) else 0, 0, 0)
        }
    }
}
