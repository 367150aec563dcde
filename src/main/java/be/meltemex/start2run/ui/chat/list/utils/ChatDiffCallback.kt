package be.meltemex.start2run.ui.chat.list.utils

import be.meltemex.start2run.ui.chat.model.ChatMessageListItem
import be.meltemex.start2run.ui.chat.model.ChatOptionListItem
import be.nextapps.core.ui.list.BaseDiffCallback
import be.nextapps.core.ui.list.ListItem

class ChatDiffCallback(oldList: List<ListItem>, newList: List<ListItem>) :
    BaseDiffCallback(oldList, newList) {

    /**
     * View types 1 and 2 match on message id, and 4 on option id plus owning message id. Types 3
     * and 6 need full equality, and any other type never matches.
     */
    override fun areItemsTheSame(viewType: Int, oldData: Any?, newData: Any?): Boolean {
        return when (viewType) {
            1,
            2 -> {
                (oldData as ChatMessageListItem).id == (newData as ChatMessageListItem).id
            }

            3 -> oldData == newData

            4 -> {
                val oldItem = oldData as ChatOptionListItem
                val newItem = newData as ChatOptionListItem
                oldItem.option.id == newItem.option.id
                        && oldItem.messageId == newItem.messageId
            }

            // Items without an id (0) are never treated as the same item
            5 -> {
                val oldItem = oldData as ChatMessageListItem
                oldItem.id == (newData as ChatMessageListItem).id && oldItem.id != 0
            }

            6 -> oldData == newData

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
