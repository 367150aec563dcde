package be.meltemex.start2run.ui.chat.model

/**
 * The action of a coach message (actionType "web" makes action a link).
 */
data class ChatActionListItem(val messageId: Int,
                              val actionType: String?,
                              val action: String?,
                              val isFirstInSequence: Boolean,
                              val isLastInSequence: Boolean) : ChatListItem()
