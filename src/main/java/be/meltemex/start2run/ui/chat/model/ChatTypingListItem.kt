package be.meltemex.start2run.ui.chat.model

/**
 * The coach's typing indicator, shown with the coach's avatar.
 */
data class ChatTypingListItem(val avatarUrl: String) : ChatListItem()
