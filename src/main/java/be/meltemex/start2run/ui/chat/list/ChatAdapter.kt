/*
 * Shows a chat conversation in a RecyclerView with six kinds of rows: a first incoming message
 * with avatar and time, further incoming messages, tappable action rows, selectable option rows,
 * the user's own messages and a typing indicator. onCreateViewHolder turns each view-type constant
 * into its holder via that holder's create factory, and bind then casts the item to the class that
 * holder expects. Incoming, action and option rows pick their background drawable from the item's
 * sequence flags on every bind. Action and option holders report taps to the ChatClickListener
 * given to the adapter, and diffing is handed to ChatDiffCallback.
 */
package be.meltemex.start2run.ui.chat.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.images.ImageLoader
import be.meltemex.start2run.model.ChatOption
import be.meltemex.start2run.ui.chat.list.utils.ChatDiffCallback
import be.meltemex.start2run.ui.chat.model.ChatActionListItem
import be.meltemex.start2run.ui.chat.model.ChatMessageListItem
import be.meltemex.start2run.ui.chat.model.ChatOptionListItem
import be.meltemex.start2run.ui.chat.model.ChatTypingListItem
import be.meltemex.start2run.utils.DateTimeUtil
import be.nextapps.core.ui.list.BaseAdapter
import be.nextapps.core.ui.list.ListItem

class ChatAdapter(
    private val listener: ChatClickListener
) : BaseAdapter() {

    /**
     * View-type ids used by onCreateViewHolder; each value maps to exactly one holder class, and
     * any other value is rejected there.
     */
    companion object {
        const val TYPE_CHAT_OTHER_FIRST = 1
        const val TYPE_CHAT_OTHER = 2
        const val TYPE_ACTION = 3
        const val TYPE_CHAT_OPTION = 4
        const val TYPE_CHAT_SELF = 5
        const val TYPE_TYPING = 6
    }

    /**
     * Builds the DiffUtil callback that compares the current and incoming item lists; the matching
     * rules live in ChatDiffCallback.
     */
    override fun getDiffCallback(oldData: List<ListItem>, newData: List<ListItem>): DiffUtil.Callback {
        return ChatDiffCallback(oldData, newData)
    }

    /**
     * Unknown view types throw IllegalStateException rather than falling back to a default row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CHAT_OTHER_FIRST -> ChatOtherFirstViewHolder.create(parent)
            TYPE_CHAT_OTHER -> ChatOtherViewHolder.create(parent)
            TYPE_ACTION -> ActionViewHolder.create(parent, listener)
            TYPE_CHAT_OPTION -> ChatOptionViewHolder.create(parent, listener)
            TYPE_CHAT_SELF -> ChatSelfViewHolder.create(parent)
            TYPE_TYPING -> TypingViewHolder.create(parent)
            else -> throw IllegalStateException("Invalid view type $viewType")
        }
    }

    /**
     * The holder's class decides the cast, so the item at that position must be of the list-item
     * class that holder binds; a holder of any other class is left unbound.
     */
    override fun bind(holder: RecyclerView.ViewHolder, item: Any?) {
        when (holder) {
            is ChatOtherFirstViewHolder -> holder.bind(item as ChatMessageListItem)
            is ChatOtherViewHolder -> holder.bind(item as ChatMessageListItem)
            is ActionViewHolder -> holder.bind(item as ChatActionListItem)
            is ChatOptionViewHolder -> holder.bind(item as ChatOptionListItem)
            is ChatSelfViewHolder -> holder.bind(item as ChatMessageListItem)
            is TypingViewHolder -> holder.bind(item as ChatTypingListItem)
        }
    }

    class ChatOtherFirstViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The background depends only on isLastInSequence: a first message that is also the last
         * gets background_chat_outside_outside, otherwise background_chat_outside_inside.
         */
        fun bind(chatMessageListItem: ChatMessageListItem) {
            // Apply background
            val backgroundResource = if (chatMessageListItem.isLastInSequence) { R.drawable.background_chat_outside_outside } else { R.drawable.background_chat_outside_inside }
            // The drawable is set on every bind because holders are recycled, so a row must not
            // keep the previous item's background.
            itemView.findViewById<TextView>(R.id.textViewMessage).background = ContextCompat.getDrawable(itemView.context, backgroundResource)

            itemView.findViewById<TextView>(R.id.textViewMessage).text = chatMessageListItem.message
            itemView.findViewById<TextView>(R.id.textViewTime).text = DateTimeUtil.formatChatTime(chatMessageListItem.createdAt)

            // The avatar URL is null whenever coach, theme or assets is missing, and ic_user is
            // passed as the placeholder with a circle transformation.
            ImageLoader.loadImage(
                view = itemView.findViewById<ImageView>(R.id.imageViewAvatar),
                url = chatMessageListItem.coach?.theme?.assets?.avatar,
                placeholderRes = R.drawable.ic_user,
                transformation = ImageLoader.Transformation.Circle
            )
        }

        companion object {
            fun create(parent: ViewGroup): RecyclerView.ViewHolder {
                // attachToRoot is false because RecyclerView attaches the row view itself; parent
                // is passed only so its layout params apply.
                return ChatOtherFirstViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_other_first, parent, false))
            }
        }
    }

    /**
     * Binds like the first incoming message but without avatar or time, and uses the
     * inside_outside and inside_inside drawable pair instead.
     */
    class ChatOtherViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(chatMessageListItem: ChatMessageListItem) {
            // Apply background
            val backgroundResource = if (chatMessageListItem.isLastInSequence) { R.drawable.background_chat_inside_outside } else { R.drawable.background_chat_inside_inside }
            itemView.findViewById<TextView>(R.id.textViewMessage).background = ContextCompat.getDrawable(itemView.context, backgroundResource)

            itemView.findViewById<TextView>(R.id.textViewMessage).text = chatMessageListItem.message
        }

        companion object {
            fun create(parent: ViewGroup): RecyclerView.ViewHolder {
                return ChatOtherViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_other, parent, false))
            }
        }
    }

    class ActionViewHolder(
        view: View,
        listener: ChatClickListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set in bind and read by the click listener; a tap before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var actionListItem: ChatActionListItem

        /**
         * The listener is registered once per holder, and it reads actionListItem at click time,
         * so after recycling it reports the item most recently bound.
         */
        init {
            // Register a click listener.
            itemView.findViewById<ConstraintLayout>(R.id.layoutAction).setOnClickListener {
                // Passes the whole action list item, not just part of it.
                listener.onActionClicked(actionListItem)
            }
        }

        fun bind(chatActionListItem: ChatActionListItem) {
            // Store the item.
            actionListItem = chatActionListItem

            // Apply the background resource.
            val backgroundResource = if (chatActionListItem.isLastInSequence) { R.drawable.background_chat_inside_outside } else { R.drawable.background_chat_inside_inside }
            itemView.findViewById<ConstraintLayout>(R.id.layoutAction).background = ContextCompat.getDrawable(itemView.context, backgroundResource)
        }

        companion object {
            fun create(parent: ViewGroup, listener: ChatClickListener): RecyclerView.ViewHolder {
                return ActionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_action, parent, false), listener)
            }
        }
    }

    class ChatOptionViewHolder(
        view: View,
        listener: ChatClickListener
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Holds the bound option so the shared click listener can report the current one; it has
         * the same bind-before-click requirement as the action holder.
         */
        private lateinit var optionListItem: ChatOptionListItem

        init {
            // Register a click listener.
            itemView.findViewById<ConstraintLayout>(R.id.layoutOption).setOnClickListener {
                // Only the wrapped ChatOption is passed on, unlike action rows, which pass the
                // full list item.
                listener.onOptionClicked(optionListItem.option)
            }
        }

        fun bind(chatOptionListItem: ChatOptionListItem) {
            // Store the item.
            optionListItem = chatOptionListItem

            // Apply background resource.
            val backgroundResource = when {
                chatOptionListItem.isFirstInSequence && chatOptionListItem.isLastInSequence -> R.drawable.background_chat_inside_outside
                chatOptionListItem.isFirstInSequence && !chatOptionListItem.isLastInSequence -> R.drawable.background_chat_inside_none
                !chatOptionListItem.isFirstInSequence && chatOptionListItem.isLastInSequence -> R.drawable.background_chat_none_outside
                else -> R.drawable.background_chat_none_none
            }
            itemView.findViewById<ConstraintLayout>(R.id.layoutOption).background = ContextCompat.getDrawable(itemView.context, backgroundResource)

            // The visible label is the option's own text.
            itemView.findViewById<TextView>(R.id.textViewOption).text = chatOptionListItem.option.text
        }

        companion object {
            fun create(parent: ViewGroup, listener: ChatClickListener): RecyclerView.ViewHolder {
                return ChatOptionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_option, parent, false), listener)
            }
        }
    }

    /**
     * The user's own messages set only the text, with no sequence-based background, time or
     * avatar.
     */
    class ChatSelfViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(chatMessageListItem: ChatMessageListItem) {
            itemView.findViewById<TextView>(R.id.textViewMessage).text = chatMessageListItem.message
        }

        companion object {
            fun create(parent: ViewGroup): RecyclerView.ViewHolder {
                return ChatSelfViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_self, parent, false))
            }
        }
    }

    class TypingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The typing row shows just the avatar from avatarUrl, with the same placeholder and
         * circle transformation as the first incoming message.
         */
        fun bind(listItem: ChatTypingListItem) {
            ImageLoader.loadImage(
                view = itemView.findViewById<ImageView>(R.id.imageViewAvatar),
                url = listItem.avatarUrl,
                placeholderRes = R.drawable.ic_user,
                transformation = ImageLoader.Transformation.Circle
            )
        }

        companion object {
            fun create(parent: ViewGroup): RecyclerView.ViewHolder {
                return TypingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_typing, parent, false))
            }
        }
    }

    /**
     * Receives taps from action and option rows; the adapter only forwards these calls and never
     * handles them itself.
     */
    interface ChatClickListener {
        fun onActionClicked(action: ChatActionListItem)
        fun onOptionClicked(chatOption: ChatOption)
    }
}
