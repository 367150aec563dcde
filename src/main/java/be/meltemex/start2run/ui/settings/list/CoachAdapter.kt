/*
 * Renders a settings list of coach rows and header rows in a RecyclerView, and leaves the diffing
 * to CoachDiffCallback. onCreateViewHolder picks one of the two holders' create factories by view
 * type. bind casts each item to the model matching that holder. Coach rows show one radio button
 * per coach and report a user's pick through CoachClickListener. The adapter never changes the
 * selection itself: the selected state comes back only through the selected flags of the items it
 * is given.
 */
package be.meltemex.start2run.ui.settings.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.Coach
import be.meltemex.start2run.ui.settings.list.utils.CoachDiffCallback
import be.meltemex.start2run.ui.settings.model.CoachHeaderListItem
import be.meltemex.start2run.ui.settings.model.CoachListItem
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class CoachAdapter constructor(private val listener: CoachClickListener) :
    BaseAdapter() {

    companion object {
        /**
         * These are the only view type codes onCreateViewHolder accepts; any other value throws
         * IllegalStateException.
         */
        const val TYPE_COACH = 1
        const val TYPE_HEADER = 2
    }

    override fun getDiffCallback(
        oldData: List<ListItem>,
        newData: List<ListItem>
    ): DiffUtil.Callback {
        return CoachDiffCallback(oldData, newData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_COACH -> CoachViewHolder.create(parent, listener)
            TYPE_HEADER -> CoachHeaderViewHolder.create(parent)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }

    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        // The item is cast to the model for the holder's type, so a mismatched item throws
        // ClassCastException. Holders of any other class are left unbound.
        when (holder) {
            is CoachViewHolder -> holder.bind(item as CoachListItem)
            is CoachHeaderViewHolder -> holder.bind(item as CoachHeaderListItem)
        }
    }

    class CoachViewHolder constructor(view: View, private val listener: CoachClickListener) :
        RecyclerView.ViewHolder(view) {

        /**
         * bind stores this before it touches the radio button, so the check listener always
         * compares against the item currently shown.
         */
        private lateinit var coachListItem: CoachListItem

        init {
            itemView.findViewById<RadioButton>(R.id.radioButtonCoach)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked != coachListItem.selected)
                        listener.onCoachSelected(coachListItem.coach)
                }
            itemView.setOnClickListener {
                // A tap anywhere on the row goes through the radio button, so the check listener
                // above handles it. RadioButton.toggle() does not uncheck a button that is already
                // checked.
                itemView.findViewById<RadioButton>(R.id.radioButtonCoach).toggle()
            }
        }

        fun bind(coachListItem: CoachListItem) {
            this.coachListItem = coachListItem
            // The label is the first name plus the language upper-cased in the default locale,
            // e.g. language "nl" gives "<firstName> (NL)".
            itemView.findViewById<TextView>(R.id.textViewCoach).text =
                coachListItem.coach.firstName + " (${coachListItem.coach.language.toUpperCase(Locale.getDefault())})"
            itemView.findViewById<RadioButton>(R.id.radioButtonCoach).isChecked =
                coachListItem.selected
            // The avatar comes from the coach's theme assets and is drawn with the circle
            // transformation.
            ImageLoader.loadImage(
                itemView.findViewById<CircleImageView>(R.id.imageViewIcon),
                coachListItem.coach.theme.assets.avatar,
                transformation = ImageLoader.Transformation.Circle
            )
        }

        companion object {

            fun create(parent: ViewGroup, listener: CoachClickListener): CoachViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_coach, parent, false)
                return CoachViewHolder(view, listener)
            }
        }
    }

    class CoachHeaderViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(header: CoachHeaderListItem) {
            itemView.findViewById<TextView>(R.id.textViewTitle).text = header.title
            itemView.findViewById<TextView>(R.id.textViewDescription).text = header.description
        }

        companion object {

            fun create(parent: ViewGroup): CoachHeaderViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_coach_header, parent, false)
                return CoachHeaderViewHolder(view)
            }
        }

    }

    interface CoachClickListener {
        fun onCoachSelected(coach: Coach)
    }
}
