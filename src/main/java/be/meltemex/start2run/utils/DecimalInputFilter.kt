package be.meltemex.start2run.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets through only edits that leave a plain decimal number: digits with at most one '.'.
 */
class DecimalInputFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        // null keeps the edit, "" drops it
        return if (result.matches(Regex("\\d*\\.?\\d*"))) null else ""
    }
}
