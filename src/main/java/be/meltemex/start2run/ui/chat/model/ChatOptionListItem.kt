package be.meltemex.start2run.ui.chat.model

import be.meltemex.start2run.model.ChatOption

/**
 * An answer the user can pick under the coach message messageId.
 */
data class ChatOptionListItem(val messageId: Int,
                              val option: ChatOption,
                              val isFirstInSequence: Boolean,
                              val isLastInSequence: Boolean) : ChatListItem()
