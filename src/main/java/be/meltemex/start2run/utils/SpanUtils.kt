/*
 * Turns string resources that carry Annotation spans into styled text. The handleLinks pair finds
 * annotations keyed "link" and gives each annotated range a clickable span and a gray color. On
 * click, the callback receives a link: "terms" and "privacy" resolve to string resources, and any
 * other value is passed through as written. handleAnnotations copies the text into a builder and
 * sends size, style, font and case annotations to helpers, which add spans or rewrite text over
 * each annotation's range. It can then replace one placeholder. Offsets are always read from the
 * original Spanned, while changes go to the copy.
 */
package be.meltemex.start2run.utils

import android.content.Context
import android.graphics.Typeface
import android.text.Annotation
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import be.meltemex.start2run.R

import java.util.Locale

object SpanUtils {

    /**
     * Annotation values that stand for string resources rather than being the link themselves.
     */
    private const val LINK_PLACEHOLDER_PRIVACY = "privacy"
    private const val LINK_PLACEHOLDER_TERMS = "terms"

    fun handleLinks(context: Context, @StringRes textRes: Int, linkClickCallback: (String) -> Unit): CharSequence {
        // getText rather than getString, so the resource's annotation spans are kept.
        val unspannedText = context.getText(textRes)
        return handleLinks(context, unspannedText, linkClickCallback)
    }

    /**
     * The new spans react to taps only if the TextView has a movement method such as
     * LinkMovementMethod, which is not set here.
     */
    fun handleLinks(textView: TextView, linkClickCallback: (String) -> Unit) {
        val unspannedText = textView.text
        val context = textView.context
        textView.text = handleLinks(context, unspannedText, linkClickCallback)
    }

    private fun handleLinks(context: Context, unspannedText: CharSequence, linkClickCallback: (String) -> Unit): CharSequence {
        // Text that is not Spanned cannot hold annotations, so it is returned unchanged.
        val spanned = unspannedText as? Spanned ?: return unspannedText
        // New spans are added to this copy, not to the original text.
        val spannable = SpannableString(spanned)
        val annotations = spanned.getSpans(0, spanned.length, Annotation::class.java)

        for (annotation in annotations) {
            // Annotations with any other key are left without a link here.
            if (annotation.key == "link") {
                val start = spanned.getSpanStart(annotation)
                val end = spanned.getSpanEnd(annotation)

                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Example: the value "terms" sends the general_link_terms string to the
                        // callback, while a value holding a full address is passed as written.
                        when (annotation.value) {
                            LINK_PLACEHOLDER_TERMS -> linkClickCallback(widget.context.getString(R.string.general_link_terms))
                            LINK_PLACEHOLDER_PRIVACY -> linkClickCallback(widget.context.getString(R.string.general_link_privacy))
                            else -> linkClickCallback(annotation.value)
                        }
                    }
                }
                // The color is resolved with the passed context, while onClick uses the clicked
                // widget's context.
                val colorSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_gray))

                // EXCLUSIVE_EXCLUSIVE means text inserted at either edge of the range is not
                // covered by the span.
                spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    fun handleAnnotations(context: Context, @StringRes textRes: Int, placeholderPattern: String? = null, replacement: String? = null) : CharSequence {
        val unspannedText = context.getText(textRes)
        // Plain text without annotations is wrapped so that the placeholder replacement still
        // applies.
        val spanned = unspannedText as? Spanned
            ?: SpannableString(unspannedText)

        // A builder is used because the case and placeholder steps can change the text's length.
        val spannable = SpannableStringBuilder(spanned)
        // Read from the unmodified spanned, so each start and end refers to the original text.
        val annotations = spanned.getSpans(0, spanned.length, Annotation::class.java)
        for (annotation in annotations) {
            when (annotation.key) {
                "size" -> applyTextSizeSpan(context, spanned, spannable, annotation)
                "style" -> applyTextStyleSpan(spanned, spannable, annotation)
                "font" -> applyTextFont(context, spanned, spannable, annotation)
                "case" -> applyTextCase(spanned, spannable, annotation)
            }
        }

        // Both arguments must be non-null, and only the first match is replaced. Example: the
        // pattern "%s" in "Run %s km" with "5" gives "Run 5 km".
        if (placeholderPattern != null && replacement != null) {
            val startIndex = spannable.indexOf(placeholderPattern)
            spannable.replace(startIndex, startIndex + placeholderPattern.length, replacement)
        }

        return spannable
    }

    private fun applyTextCase(spanned: Spanned, spannableString: SpannableStringBuilder, annotation: Annotation) {
        val start = spanned.getSpanStart(annotation)
        val end = spanned.getSpanEnd(annotation)
        val value = spanned.subSequence(start, end).toString()
        // Any value other than "upper" lowercases the range, using the device's default locale.
        val newValue = if (annotation.value == "upper") {
            value.toUpperCase(Locale.getDefault())
        } else {
            value.toLowerCase(Locale.getDefault())
        }
        // start + value.length equals end. The new text may differ in length, and replace accepts
        // that.
        spannableString.replace(start, start + value.length, newValue)
    }

    private fun applyTextSizeSpan(context: Context, spanned: Spanned, spannableString: SpannableStringBuilder, annotation: Annotation) {
        // Any value other than "small" gets the regular size; getDimensionPixelSize rounds the
        // dimension to whole pixels.
        val size = if (annotation.value == "small") {
            context.resources.getDimensionPixelSize(R.dimen.textSize_xsmall)
        } else {
            context.resources.getDimensionPixelSize(R.dimen.textSize_regular)
        }
        val starts = spanned.getSpanStart(annotation)
        val end = spanned.getSpanEnd(annotation)
        spannableString.setSpan(
            AbsoluteSizeSpan(size),
            starts,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun applyTextStyleSpan(spanned: Spanned, spannableString: SpannableStringBuilder, annotation: Annotation) {
        // Only "bold" gives a bold style; every other value yields NORMAL.
        val style = when (annotation.value) {
            "bold" -> Typeface.BOLD
            else -> Typeface.NORMAL
        }

        val starts = spanned.getSpanStart(annotation)
        val end = spanned.getSpanEnd(annotation)
        spannableString.setSpan(
            StyleSpan(style),
            starts,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun applyTextFont(context: Context, spanned: Spanned, spannableString: SpannableStringBuilder, annotation: Annotation) {
        val starts = spanned.getSpanStart(annotation)
        val end = spanned.getSpanEnd(annotation)
        // Only "robotoBold" loads the bundled font; any other value falls back to the "sans-serif"
        // family.
        if (annotation.value == "robotoBold") {
            val font = ResourcesCompat.getFont(context, R.font.roboto_bold)
            spannableString.setSpan(FontSpan(font), starts, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            spannableString.setSpan(TypefaceSpan("sans-serif"), starts, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Applies a Typeface object rather than a family name, setting it in both the measure and the
     * draw pass so that width and rendering agree. A null font sets the paint's typeface to null.
     */
    class FontSpan(private val font: Typeface?) : MetricAffectingSpan() {
        override fun updateMeasureState(textPaint: TextPaint) {
            updateTypeface(textPaint)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            updateTypeface(textPaint)
        }

        private fun updateTypeface(textPaint: TextPaint) {
            textPaint.typeface = font
        }
    }
}
