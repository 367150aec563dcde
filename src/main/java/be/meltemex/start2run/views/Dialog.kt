/*
 * Wraps a MaterialDialog built on a scrollable custom layout in a fluent builder. Each setter
 * finds its view inside that layout, shows it, fills it and returns the same Dialog, so calls
 * chain before show(). Button and image click handlers run the caller's callback and then dismiss
 * unless noAutoDismiss was called. That flag is read at click time, so noAutoDismiss works whether
 * it comes before or after the buttons are set. The positive button's label is remembered so
 * setLoading can clear and restore it.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import be.meltemex.start2run.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import io.reactivex.Observable

class Dialog(context: Context) {
    /**
     * Built once in the constructor; every view lookup below searches this layout, so each id used
     * must exist in view_dialog.
     */
    private val dialog = MaterialDialog(context).customView(R.layout.view_dialog, scrollable = true, noVerticalPadding = true)
    private var autoDismiss = true
    private var positiveText: String? = null

    /**
     * The title stays hidden until this is called; when both res and text are given, text is
     * applied second and wins.
     */
    fun setTitle(@StringRes res: Int? = null, text: CharSequence? = null, colored: Boolean = false): Dialog {
        val textViewTitle: TextView = dialog.getCustomView().findViewById(R.id.textViewTitle)
        textViewTitle.isVisible = true
        res?.let { textViewTitle.setText(it) }
        text?.let { textViewTitle.text = it }

        if (colored) {
            textViewTitle.setTextColor(ContextCompat.getColor(textViewTitle.context, R.color.general_accent))
        }

        return this
    }

    fun setMessage(@StringRes res: Int? = null, message: CharSequence? = null): Dialog {
        val textViewMessage: TextView = dialog.getCustomView().findViewById(R.id.textViewMessage)
        res?.let { textViewMessage.setText(it) }
        message?.let { textViewMessage.text = it }

        return this
    }

    /**
     * Each call replaces the click listener. The label is resolved from res and then text, and
     * whatever the button shows afterwards, including its layout default when both are null, is
     * stored in positiveText for setLoading.
     */
    fun setPositiveButton(@StringRes res: Int? = null, text: String? = null, errorStyle: Boolean = false, onClick: (() -> Unit)? = null): Dialog {
        val buttonPositive: MaterialButton = dialog.getCustomView().findViewById(R.id.buttonPositive)
        buttonPositive.isVisible = true
        buttonPositive.setOnClickListener {
            onClick?.invoke()
            if (autoDismiss) {
                dialog.dismiss()
            }
        }
        if (errorStyle) {
            buttonPositive.backgroundTintList = ContextCompat.getColorStateList(buttonPositive.context, R.color.selector_button_error_background)
        }

        res?.let { buttonPositive.setText(it) }
        text?.let { buttonPositive.text = it }
        positiveText = buttonPositive.text.toString()

        return this
    }

    fun setPositiveImage(@DrawableRes res: Int, onClick: (() -> Unit)? = null): Dialog {
        val imageViewPositive: ImageView = dialog.getCustomView().findViewById(R.id.imageViewPositive)
        imageViewPositive.isVisible = true
        imageViewPositive.setOnClickListener {
            onClick?.invoke()
            if (autoDismiss) {
                dialog.dismiss()
            }
        }
        imageViewPositive.setImageResource(res)

        return this
    }

    fun setPositiveButton2(@StringRes res: Int? = null, text: String? = null, onClick: (() -> Unit)? = null): Dialog {
        val buttonPositive2: Button = dialog.getCustomView().findViewById(R.id.buttonPositive2)
        buttonPositive2.isVisible = true
        buttonPositive2.setOnClickListener {
            onClick?.invoke()
            if (autoDismiss) {
                dialog.dismiss()
            }
        }

        res?.let { buttonPositive2.setText(it) }
        text?.let { buttonPositive2.text = it }

        return this
    }

    fun setNegativeButton(@StringRes res: Int? = null, text: String? = null, onClick: (() -> Unit)? = null): Dialog {
        val buttonNegative: Button = dialog.getCustomView().findViewById(R.id.buttonNegative)
        buttonNegative.isVisible = true
        buttonNegative.setOnClickListener {
            onClick?.invoke()
            if (autoDismiss) {
                dialog.dismiss()
            }
        }

        res?.let { buttonNegative.setText(it) }
        text?.let { buttonNegative.text = it }

        return this
    }

    fun setNeutralButton(@StringRes res: Int? = null, text: String? = null, onClick: (() -> Unit)? = null): Dialog {
        val buttonNeutral: Button = dialog.getCustomView().findViewById(R.id.buttonNeutral)
        buttonNeutral.isVisible = true
        buttonNeutral.setOnClickListener {
            onClick?.invoke()
            if (autoDismiss) {
                dialog.dismiss()
            }
        }

        res?.let { buttonNeutral.setText(it) }
        text?.let { buttonNeutral.text = it }

        return this
    }

    fun noAutoDismiss(): Dialog {
        autoDismiss = false
        return this
    }

    /**
     * Back-press cancelling and tapping outside are always switched on or off together.
     */
    fun setCancelable(cancelable: Boolean): Dialog {
        dialog.cancelable(cancelable)
        dialog.cancelOnTouchOutside(cancelable)
        return this
    }

    /**
     * Runs when the dialog is cancelled by back press or outside tap, not when the button handlers
     * call dismiss.
     */
    fun setCancelListener(onCancel: (() -> Unit)? = null): Dialog {
        dialog.onCancel { onCancel?.invoke() }
        return this
    }

    /**
     * Without this movement method, link spans in the message text are shown but do not respond to
     * taps.
     */
    fun enableLinksInMessage(): Dialog {
        val textViewMessage: TextView = dialog.getCustomView().findViewById(R.id.textViewMessage)
        textViewMessage.movementMethod = LinkMovementMethod.getInstance()
        return this
    }

    /**
     * Shows the input field and configures it in one go; suffixRes defaults to 0 and defaultValue
     * to null, and both are handed to the field unchanged.
     */
    fun setInput(@StringRes labelRes: Int, @StringRes hintRes: Int, @StringRes suffixRes: Int = 0, defaultValue: String? = null, inputType: Int): Dialog {
        val editText: LabelEditText = dialog.getCustomView().findViewById(R.id.editText)
        editText.isVisible = true
        editText.setLabel(labelRes)
        editText.setHint(hintRes)
        editText.setSuffix(suffixRes)
        editText.setText(defaultValue)
        editText.setInputType(inputType)

        return this
    }

    /**
     * Delegates to the input field's createTextChangedListener; only useful after setInput has
     * made the field visible.
     */
    fun getInputChangedListener(): Observable<CharSequence> {
        val editText: LabelEditText = dialog.getCustomView().findViewById(R.id.editText)
        return editText.createTextChangedListener()
    }

    /**
     * A null feedback hides the feedback line; any non-null string, even an empty one, shows it.
     */
    fun setInputFeedback(feedback: String?) {
        val textViewInputFeedback: TextView = dialog.getCustomView().findViewById(R.id.textViewInputFeedback)

        textViewInputFeedback.text = feedback
        textViewInputFeedback.isVisible = feedback != null
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    val isShowing: Boolean get() = dialog.isShowing

    /**
     * While loading, the progress view is shown and the positive button's text is cleared. On
     * false the text saved by setPositiveButton is restored; if setPositiveButton was never
     * called, positiveText is null and the label stays empty.
     */
    fun setLoading(isLoading: Boolean) {
        val progressViewPositive: CircularProgressView = dialog.getCustomView().findViewById(R.id.progressViewPositive)
        val buttonPositive: MaterialButton = dialog.getCustomView().findViewById(R.id.buttonPositive)
        progressViewPositive.isVisible = isLoading
        buttonPositive.text = if (isLoading) null else positiveText
    }}
