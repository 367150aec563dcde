package be.meltemex.start2run.ui.chat.model

/**
 * One row of the coach chat. The subclasses are data classes, so the list diff compares them by
 * value.
 */
sealed class ChatListItem
