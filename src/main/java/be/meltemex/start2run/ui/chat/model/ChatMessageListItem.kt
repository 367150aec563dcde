package be.meltemex.start2run.ui.chat.model

import be.meltemex.start2run.model.Coach

/**
 * A chat message; id 0 is a message of the user that is still being sent.
 */
data class ChatMessageListItem(val id: Int,
                               val message: String,
                               val createdAt: Long,
                               val isFirstInSequence: Boolean,
                               val isLastInSequence: Boolean,
                               val isFromCoach: Boolean,
                               val coach: Coach?) : ChatListItem()
