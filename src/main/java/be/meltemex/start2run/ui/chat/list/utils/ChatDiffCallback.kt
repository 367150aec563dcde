package be.meltemex.start2run.ui.chat.list.utils

import be.meltemex.start2run.ui.chat.list.ChatAdapter
import be.meltemex.start2run.ui.chat.model.ChatMessageListItem
import be.meltemex.start2run.ui.chat.model.ChatOptionListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class ChatDiffCallback(oldList: List<ListItem>, newList: List<ListItem>) :
    BaseDiffCallback(oldList, newList) {

    /**
     * Coach messages match on message id, and options on option id plus owning message id. Actions
     * and the typing row need full equality, and any other type never matches.
     */
    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            ChatAdapter.TYPE_CHAT_OTHER_FIRST,
            ChatAdapter.TYPE_CHAT_OTHER -> {
                (oldData as ChatMessageListItem).id == (newData as ChatMessageListItem).id
            }

            ChatAdapter.TYPE_ACTION -> oldData == newData

            ChatAdapter.TYPE_CHAT_OPTION -> {
                val oldItem = oldData as ChatOptionListItem
                val newItem = newData as ChatOptionListItem
                oldItem.option.id == newItem.option.id
                        && oldItem.messageId == newItem.messageId
            }

            // Items without an id (0) are never treated as the same item
            ChatAdapter.TYPE_CHAT_SELF -> {
                val oldItem = oldData as ChatMessageListItem
                oldItem.id == (newData as ChatMessageListItem).id && oldItem.id != 0
            }

            ChatAdapter.TYPE_TYPING -> oldData == newData

            else -> false
        }
    }

    /**
     * Every view type compares whole items, so any changed field marks the content as changed.
     */
    override fun areContentsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return oldData == newData
    }
}
