/*
 * Wraps a labelled EditText with an optional suffix text and an optional action button in one
 * ConstraintLayout, configured from XML attributes and later through setters. The init block
 * inflates the child views and then applies the styled attributes to them. Most public methods
 * forward to editTextInput. A TouchDelegate, resized in onLayout, sends touches anywhere on the
 * container to the input field.
 */
package be.meltemex.start2run.views

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import be.meltemex.start2run.R

import com.jakewharton.rxbinding2.InitialValueObservable
import com.jakewharton.rxbinding2.widget.RxTextView

import kotlinx.android.synthetic.main.view_label_edittext.view.*

class LabelEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    // Bounds in this view's own coordinates whose touches are sent to editTextInput; empty until
    // the first layout, so the delegate covers nothing before that.
    private val clickableArea = Rect()

    init {
        // Inflated into this view first, so the synthetic child references exist before the
        // attributes are applied.
        LayoutInflater.from(context).inflate(R.layout.view_label_edittext, this)

        // Without XML attributes the children keep the defaults from the inflated layout.
        attrs?.let {
            val styledAttributes = context.theme.obtainStyledAttributes(it, R.styleable.LabelEditText, defStyleAttr, 0)
            val label = styledAttributes.getString(R.styleable.LabelEditText_label)
            val hint = styledAttributes.getString(R.styleable.LabelEditText_inputHint)
            val inputType = styledAttributes.getInt(R.styleable.LabelEditText_inputType,
                    InputType.TYPE_NULL)
            // One flag drives both focus settings, so setting it to false stops the field taking
            // focus in touch mode as well.
            val focusable = styledAttributes.getBoolean(R.styleable.LabelEditText_labelFocusable, true)
            val gravity = styledAttributes.getInt(R.styleable.LabelEditText_inputGravity, Gravity.START)
            val suffix = styledAttributes.getString(R.styleable.LabelEditText_suffix)
            val icon = styledAttributes.getDrawable(R.styleable.LabelEditText_actionIcon)

            // Every value is read before the TypedArray is recycled; it must not be used after
            // this call.
            styledAttributes.recycle()

            textViewLabel.text = label
            editTextInput.hint = hint
            editTextInput.inputType = inputType
            editTextInput.isFocusable = focusable
            editTextInput.isFocusableInTouchMode = focusable
            editTextInput.gravity = gravity
            textSuffix.text = suffix
            // An empty or missing suffix is hidden with GONE so it takes no space in the
            // constraints; the action icon below works the same way.
            textSuffix.visibility = if (suffix.isNullOrEmpty()) View.GONE else View.VISIBLE
            buttonExtraAction.setImageDrawable(icon)
            buttonExtraAction.visibility = if (icon == null) View.GONE else View.VISIBLE
        }

        // Registered once here with the still-empty rectangle; onLayout replaces it with the real
        // bounds.
        touchDelegate = TouchDelegate(clickableArea, editTextInput)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            // The rectangle spans the whole view from its own origin, so a tap on the label also
            // reaches the input; a new delegate is built so it uses the updated rectangle.
            clickableArea.set(0, 0, right - left, bottom - top)
            touchDelegate = TouchDelegate(clickableArea, editTextInput)
        }
    }

    // Clicks are attached to the input, not to the container, which works together with the
    // delegated touch area.
    override fun setOnClickListener(listener: OnClickListener?) {
        editTextInput.setOnClickListener(listener)
    }

    val text: Editable get() = editTextInput.text

    fun setText(text: CharSequence?) = editTextInput.setText(text)

    // Places the cursor after the last character of the current text.
    fun setSelectionToEnd() = editTextInput.setSelection(editTextInput.text.length)

    fun addOnTextChangedListener(textWatcher: TextWatcher) {
        editTextInput.addTextChangedListener(textWatcher)
    }

    // The RxBinding observable emits the current text when subscribed, then each change.
    fun createTextChangedListener(): InitialValueObservable<CharSequence> {
        return RxTextView.textChanges(editTextInput)
    }

    fun setOnActionClickListener(listener: () -> Unit) {
        buttonExtraAction.setOnClickListener { listener() }
    }

    fun addFilter(filter: InputFilter) {
        // Appends to the existing filters rather than replacing them.
        editTextInput.filters = editTextInput.filters + filter
    }

    fun setLabel(@StringRes labelRes: Int) {
        textViewLabel.text = context.getString(labelRes)
    }

    fun setHint(@StringRes hintRes: Int) {
        editTextInput.hint = context.getString(hintRes)
    }

    fun setInputType(inputType: Int) {
        editTextInput.inputType = inputType
    }

    fun setSuffix(@StringRes suffixRes: Int) {
        // A resource id of 0 means no suffix, which hides the suffix view.
        val suffix = if (suffixRes != 0) context.getString(suffixRes) else null

        textSuffix.text = suffix
        textSuffix.visibility = if (suffix.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
