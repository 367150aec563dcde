/*
 * Drives a coach chat screen by subscribing to the chat message stream from DataManager and
 * turning each received list into display rows, which it republishes together with temporary rows.
 * Received messages are reversed and split into groups of consecutive coach messages that share a
 * timestamp. Each message becomes a message row, optionally followed by an action row and one row
 * per option. onMessagesChanged alone builds the published list from currentMessages,
 * pendingMessage and isCoachTyping, so every change to those three must be followed by a call to
 * it. Starting a chat or choosing an option is refused while the coach is marked as typing, and
 * their results arrive through the message stream rather than their own callbacks.
 */
package be.meltemex.start2run.ui.chat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import be.meltemex.start2run.datamanager.DataManager
import be.meltemex.start2run.exceptions.UnknownException
import be.meltemex.start2run.model.ChatMessage
import be.meltemex.start2run.model.ChatOption
import be.meltemex.start2run.ui.base.BaseViewModel
import be.meltemex.start2run.ui.chat.model.ChatActionListItem
import be.meltemex.start2run.ui.chat.model.ChatListItem
import be.meltemex.start2run.ui.chat.model.ChatMessageListItem
import be.meltemex.start2run.ui.chat.model.ChatOptionListItem
import be.meltemex.start2run.ui.chat.model.ChatTypingListItem
import be.meltemex.start2run.utils.AnalyticsHelper
import be.meltemex.start2run.utils.DateTimeUtil
import be.meltemex.start2run.utils.PreferencesHelper
import be.meltemex.start2run.utils.SingleLiveEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChatViewModel : BaseViewModel() {

    /**
     * The close and web view outputs are SingleLiveEvent instances, so each emission is meant to
     * be handled once rather than replayed to a new observer.
     */
    private val closeScreenMutableLiveData = SingleLiveEvent<Unit>()
    private val chatListItemsMutableLiveData = MutableLiveData<List<ChatListItem>>()
    private val errorMutableLiveData = MutableLiveData<Error>()
    private val showWebViewMutableLiveData = SingleLiveEvent<String>()
    private val coachNameMutableLiveData = MutableLiveData<String>()

    /**
     * Rows built from the last list the stream delivered; the whole list is replaced on every
     * emission, never patched.
     */
    private var currentMessages = mutableListOf<ChatListItem>()
    /**
     * Local echo of the option the user just picked, shown after the history until the send call
     * finishes either way.
     */
    private var pendingMessage: ChatMessageListItem? = null
    /**
     * Adds the typing row and also acts as a lock, so only one start or send request runs at a
     * time.
     */
    private var isCoachTyping = false
    /**
     * Set while the first load or a page request is in flight, so scrolling to the end does not
     * request the same page twice.
     */
    private var loadingMessages = false

    val closeScreenLiveData: LiveData<Unit> get() = closeScreenMutableLiveData
    val chatListItemsLiveData: LiveData<List<ChatListItem>> get() = chatListItemsMutableLiveData
    val errorLiveData: LiveData<Error> get() = errorMutableLiveData
    val showWebViewLiveData: LiveData<String> get() = showWebViewMutableLiveData
    val coachNameLiveData: LiveData<String> get() = coachNameMutableLiveData

    /**
     * getMessages runs first so the loading flag is raised before any observer attaches.
     */
    init {
        getMessages()
        coachNameMutableLiveData.value = PreferencesHelper.getCoachFullName()
    }

    fun onCloseClicked() {
        AnalyticsHelper.onCoachClose()

        closeScreenMutableLiveData.call()
    }

    fun onStartChatClicked() {
        if (isCoachTyping) {
            errorMutableLiveData.value = Error.ALREADY_TYPING
        } else {
            // Marking typing and publishing at once shows the typing row before the network call
            // returns.
            isCoachTyping = true
            onMessagesChanged()

            val disposable = DataManager.startChat()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The new list will be received in the DataManager.getChatMessages() observer.
                        isCoachTyping = false
                        onMessagesChanged()
                    },
                    {
                        // The typing row is removed before the error is reported, so the list
                        // never stays stuck in the typing state.
                        isCoachTyping = false
                        onMessagesChanged()

                        // Only UnknownException is mapped to SEND_MESSAGE here; other exception
                        // types are left to checkError.
                        checkError(
                            it,
                            ErrorHandler(UnknownException::class.java) {
                                errorMutableLiveData.value = Error.SEND_MESSAGE
                            }
                        )
                    })
            addDisposable(disposable)
        }
    }

    fun onChatOptionClicked(chatOption: ChatOption) {
        if (isCoachTyping) {
            errorMutableLiveData.value = Error.ALREADY_TYPING
        } else {
            // Id 0, current time, top and bottom both true so it draws as a standalone bubble, and
            // false marks it as the user's message rather than the coach's.
            pendingMessage = ChatMessageListItem(
                0,
                chatOption.text,
                System.currentTimeMillis(),
                true,
                true,
                false,
                null
            )
            isCoachTyping = true
            onMessagesChanged()

            val disposable =
                DataManager.sendChatMessage(chatOption.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // The new list will be received in the DataManager.getChatMessages() observer.
                            pendingMessage = null
                            isCoachTyping = false
                            onMessagesChanged()
                        },
                        {
                            // Cleared on failure as well as success; on success the stored message
                            // arrives through the stream instead.
                            pendingMessage = null
                            isCoachTyping = false
                            onMessagesChanged()

                            checkError(
                                it,
                                ErrorHandler(UnknownException::class.java) {
                                    errorMutableLiveData.value = Error.SEND_MESSAGE
                                }
                            )
                        }
                    )
            addDisposable(disposable)
        }
    }

    fun onChatActionClicked(chatAction: ChatActionListItem) {
        // The placeholder is swapped for the support base URL; when action is null nothing is
        // published.
        chatAction.action?.replace(
            "{{support.base.url}}",
            "http://support.coach-app.example"
        )?.let {
            showWebViewMutableLiveData.value = it
        }
    }

    fun onChatListScrolledToEnd() {
        // loadingMessages is only reset when the stream emits or fails, so a page request blocks
        // further requests until its list arrives.
        if (!loadingMessages && !DataManager.isChatMessagesEndReached()) {
            loadingMessages = true
            DataManager.chatMessagesLoadNextPage()
        }
    }

    private fun getMessages() {
        loadingMutableLiveData.value = true
        loadingMessages = true

        val disposable = DataManager.getChatMessages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { list ->
                    loadingMutableLiveData.value = false
                    loadingMessages = false

                    // Group consecutive coach messages with the same timestamp, until one carries options or a web action
                    val messageChunks = mutableListOf<MutableList<ChatMessage>>()
                    var currentChunk = mutableListOf<ChatMessage>()

                    // Grouping rule, for example coach A at t1, coach B at t1 with options, then
                    // coach C at t1 gives chunks [A, B] and [C]. A change of sender type or
                    // timestamp also starts a new chunk, because a message with options or a web
                    // action always closes its chunk.
                    for (message in list.reversed()) {
                        val lastMessage = currentChunk.lastOrNull()
                        if (lastMessage == null || (lastMessage.type != "coach" || message.type != "coach" || lastMessage.createdAt != message.createdAt || lastMessage.options.isNotEmpty() || lastMessage.actionType == "web")) {
                            currentChunk = mutableListOf()
                            messageChunks.add(currentChunk)
                        }

                        currentChunk.add(message)
                    }

                    currentMessages = mutableListOf()
                    for (chunk in messageChunks) {
                        for ((index, message) in chunk.withIndex()) {
                            val hasAction = message.actionType == "web"
                            val hasOptions = message.options.isNotEmpty()

                            val isFirstInGroup = index == 0
                            val isLastInGroup = index == chunk.lastIndex
                            // Only the first row of a chunk draws the bubble's top edge.
                            val isAppearTop = isFirstInGroup
                            // When an action or options follow, those trailing rows close the
                            // bubble, so the message itself gets no bottom edge.
                            val isAppearBottom =
                                isLastInGroup && !hasAction && !hasOptions

                            currentMessages.add(
                                ChatMessageListItem(
                                    message.id,
                                    message.message,
                                    DateTimeUtil.parseApiDate(message.createdAt),
                                    isAppearTop,
                                    isAppearBottom,
                                    message.type == "coach",
                                    message.coach
                                )
                            )

                            // An action row always draws a top edge and draws the bottom edge only
                            // when no option rows follow it.
                            if (hasAction) {
                                currentMessages.add(
                                    ChatActionListItem(
                                        message.id,
                                        message.actionType,
                                        message.action,
                                        true,
                                        !hasOptions
                                    )
                                )
                            }

                            // A message with options always closes its chunk, so isLastInGroup
                            // holds here and the last option draws the chunk's bottom edge, while
                            // the first option draws a top edge.
                            message.options.forEachIndexed { optionIndex, chatOption ->
                                currentMessages.add(
                                    ChatOptionListItem(
                                        message.id,
                                        chatOption,
                                        optionIndex == 0,
                                        optionIndex == message.options.lastIndex && isLastInGroup
                                    )
                                )
                            }
                        }
                    }

                    onMessagesChanged()
                },
                {
                    // A failed load clears both loading flags, so scrolling can request a page
                    // again.
                    loadingMutableLiveData.value = false
                    loadingMessages = false

                    checkError(it)
                })
        addDisposable(disposable)
    }

    /**
     * Order is fixed as history, then the pending echo, then the typing row, which keeps the
     * transient rows at the end of the list.
     */
    private fun onMessagesChanged() {
        val newList = mutableListOf<ChatListItem>()
        newList.addAll(currentMessages)
        pendingMessage?.let { newList.add(it) }

        if (isCoachTyping) {
            // A missing avatar is passed on as an empty string rather than null.
            newList.add(ChatTypingListItem(PreferencesHelper.getCoachAssetAvatar() ?: ""))
        }

        // A new list instance is published on every call, so observers always see a fresh list
        // even when the contents match.
        chatListItemsMutableLiveData.value = newList
    }

    /**
     * Builds a new ChatViewModel whatever modelClass is requested.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatViewModel() as T
        }
    }

    /**
     * ALREADY_TYPING is raised when a start or send is tried while a request is running, and
     * SEND_MESSAGE when such a request fails with UnknownException.
     */
    enum class Error {
        ALREADY_TYPING,
        SEND_MESSAGE
    }
}
