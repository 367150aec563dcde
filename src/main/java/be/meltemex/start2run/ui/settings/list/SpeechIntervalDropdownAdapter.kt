/*
 * Dropdown adapter for SpeechInterval values, built the same way as the gender dropdown. onCreate
 * inflates the shared dropdown_item row and tags it with a SpeechIntervalViewHolder. onBind casts
 * that holder back and binds the item, and a row click passes the bound interval to the callback.
 */
package be.meltemex.start2run.ui.settings.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import be.meltemex.start2run.R
import be.meltemex.start2run.model.SpeechInterval
import be.meltemex.start2run.ui.base.BaseDropDownAdapter
import be.meltemex.start2run.utils.ResourceProvider

class SpeechIntervalDropdownAdapter constructor(
    context: Context,
    private val callback: (SpeechInterval) -> Unit
) : BaseDropDownAdapter<SpeechInterval>(context) {
    override fun onCreate(parent: ViewGroup): View {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.dropdown_item, parent, false)
        // The tag keeps the holder with the view. onBind casts the holder it gets to
        // SpeechIntervalViewHolder, so a holder of any other type would throw ClassCastException.
        view.tag = SpeechIntervalViewHolder(view, callback)
        return view
    }

    override fun onBind(viewHolder: Any, item: SpeechInterval) {
        (viewHolder as SpeechIntervalViewHolder).bind(item)
    }

    class SpeechIntervalViewHolder constructor(
        val view: View,
        callback: (SpeechInterval) -> Unit
    ) {

        private var speechInterval: SpeechInterval? = null

        init {
            view.setOnClickListener {
                // A click before any bind finds speechInterval null and is ignored.
                speechInterval?.let(callback)
            }
        }

        fun bind(speechInterval: SpeechInterval) {
            this.speechInterval = speechInterval
            // The label comes from ResourceProvider, keyed by the interval's interval value, not
            // from a resource held on the model.
            view.findViewById<TextView>(R.id.text_name).text =
                ResourceProvider.getSpeechIntervalString(speechInterval.interval)
        }
    }
}
