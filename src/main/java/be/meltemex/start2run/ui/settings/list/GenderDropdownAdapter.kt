/*
 * Dropdown adapter for User.Gender values. onCreate inflates the shared dropdown_item row and
 * attaches a GenderViewHolder as the view's tag. onBind casts the holder back and binds the item,
 * and clicking a row passes its bound gender to the callback.
 */
package be.meltemex.start2run.ui.settings.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import be.meltemex.start2run.R
import be.meltemex.start2run.model.User
import be.meltemex.start2run.ui.base.BaseDropDownAdapter

class GenderDropdownAdapter constructor(
    context: Context,
    private val callback: (User.Gender) -> Unit
) : BaseDropDownAdapter<User.Gender>(context) {
    override fun onCreate(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dropdown_item, parent, false)
        // The holder is stored as the view's tag so it stays with the view. onBind casts whatever
        // holder it receives to GenderViewHolder.
        view.tag = GenderViewHolder(view, callback)
        return view
    }

    override fun onBind(viewHolder: Any, item: User.Gender) {
        (viewHolder as GenderViewHolder).bind(item)
    }

    class GenderViewHolder constructor(val view: View, callback: (User.Gender) -> Unit) {

        private var gender: User.Gender? = null

        init {
            view.setOnClickListener {
                // Before the first bind, gender is null and a click does nothing.
                gender?.let(callback)
            }
        }

        fun bind(gender: User.Gender) {
            this.gender = gender
            // The label is the string resource the gender names, resolved through the row's
            // context.
            view.findViewById<TextView>(R.id.text_name).text = view.context.getString(gender.genderRes)
        }
    }
}
