/*
 * Runs the coach chat screen. It gets a ChatViewModel from its factory and observes its LiveData
 * for list items, errors, loading, links to open, the coach name and a close signal. It sends
 * button, option, action and scroll events back to the ViewModel. Chat items are reversed and
 * given adapter view types, then shown in a RecyclerView with reverse layout. The ViewModel must
 * exist before the observers and listeners in onCreate are attached.
 */
package be.meltemex.start2run.ui.chat.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import be.meltemex.start2run.R
import be.meltemex.start2run.extensions.addLoadMoreListener
import be.meltemex.start2run.model.ChatOption
import be.meltemex.start2run.ui.base.BaseActivity
import be.meltemex.start2run.ui.chat.list.ChatAdapter
import be.meltemex.start2run.ui.chat.model.ChatActionListItem
import be.meltemex.start2run.ui.chat.model.ChatListItem
import be.meltemex.start2run.ui.chat.model.ChatMessageListItem
import be.meltemex.start2run.ui.chat.model.ChatOptionListItem
import be.meltemex.start2run.ui.chat.model.ChatTypingListItem
import be.meltemex.start2run.ui.chat.viewmodel.ChatViewModel
import be.meltemex.start2run.utils.ListDecorationHelper
import be.nextapps.core.ui.list.ListItem

class ChatActivity : BaseActivity(), ChatAdapter.ChatClickListener {

    companion object {
        /**
         * Passed to addLoadMoreListener in onCreate as the offset for the callback that calls
         * onChatListScrolledToEnd.
         */
        private const val LOAD_NEXT_PAGE_RESULTS_OFFSET = 10

        fun getIntent(context: Context) = Intent(context, ChatActivity::class.java)
    }

    private lateinit var viewModel: ChatViewModel
    private lateinit var chatAdapter: ChatAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chat)

        val factory = ChatViewModel.Factory()
        // A ViewModelProvider scoped to this activity returns the same ChatViewModel across
        // configuration changes, so the factory builds it only when none is stored yet.
        viewModel = ViewModelProvider(this, factory).get(ChatViewModel::class.java)

        onViewModelReady(viewModel)

        // These observers are bound to the activity lifecycle, so LiveData delivers values only
        // while the activity is started and drops the observers when it is destroyed.
        viewModel.closeScreenLiveData.observe(this) { onCloseScreen() }
        viewModel.chatListItemsLiveData.observe(this) { onChatListItemsChanged(it) }
        viewModel.errorLiveData.observe(this) { onErrorOccurred(it) }
        viewModel.loadingLiveData.observe(this) { onLoadingChanged(it) }
        viewModel.showWebViewLiveData.observe(this) { onShowWebView(it) }
        viewModel.coachNameLiveData.observe(this) { onCoachNameChanged(it) }

        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { viewModel.onCloseClicked() }
        findViewById<Button>(R.id.buttonStartChat).setOnClickListener { viewModel.onStartChatClicked() }

        chatAdapter = ChatAdapter(this)
        val recyclerViewChat = findViewById<RecyclerView>(R.id.recyclerViewChat)
        recyclerViewChat.adapter = chatAdapter
        // The last constructor argument turns on reverse layout, which draws adapter position 0 at
        // the bottom and higher positions above it.
        recyclerViewChat.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        recyclerViewChat.addItemDecoration(ListDecorationHelper.createChatDecoration(this))
        // With reverse layout, the high adapter positions sit at the top of the screen, so the end
        // of the list is reached by scrolling upward.
        recyclerViewChat.addLoadMoreListener(LOAD_NEXT_PAGE_RESULTS_OFFSET) { viewModel.onChatListScrolledToEnd() }
    }

    override fun onOptionClicked(chatOption: ChatOption) {
        viewModel.onChatOptionClicked(chatOption)
    }

    override fun onActionClicked(action: ChatActionListItem) {
        viewModel.onChatActionClicked(action)
    }

    private fun onCloseScreen() {
        finish()
    }

    private fun onChatListItemsChanged(chatListItems: List<ChatListItem>) {
        // Translate our ChatListItems to our ListItems, keyed by adapter view type
        val listItems = mutableListOf<ListItem>()
        // Reversing the list before reverse layout draws it keeps the ViewModel's first item at
        // the top of the screen and puts its last item at position 0, at the bottom.
        chatListItems.reversed().forEach { chatItem ->
            when {
                // A coach message takes the first or the follow-up type depending on
                // whether it starts a sequence. An item that matches no branch is dropped without
                // a view.
                chatItem is ChatMessageListItem && chatItem.isFromCoach && chatItem.isFirstInSequence ->
                    listItems.add(ListItem(ChatAdapter.TYPE_CHAT_OTHER_FIRST, chatItem))
                chatItem is ChatMessageListItem && chatItem.isFromCoach && !chatItem.isFirstInSequence ->
                    listItems.add(ListItem(ChatAdapter.TYPE_CHAT_OTHER, chatItem))
                chatItem is ChatMessageListItem && !chatItem.isFromCoach ->
                    listItems.add(ListItem(ChatAdapter.TYPE_CHAT_SELF, chatItem))
                chatItem is ChatActionListItem ->
                    listItems.add(ListItem(ChatAdapter.TYPE_ACTION, chatItem))
                chatItem is ChatOptionListItem ->
                    listItems.add(ListItem(ChatAdapter.TYPE_CHAT_OPTION, chatItem))
                chatItem is ChatTypingListItem ->
                    listItems.add(ListItem(ChatAdapter.TYPE_TYPING, chatItem))
            }
        }

        val recyclerViewChat = findViewById<RecyclerView>(R.id.recyclerViewChat)

        // Remember current scroll position
        val isScrolledToBottom = (recyclerViewChat.layoutManager as? LinearLayoutManager)
                ?.findFirstCompletelyVisibleItemPosition() == 0

        chatAdapter.setData(listItems)

        // When replacing chat list, we retain previous position, but when adding chat list items, we scroll to bottom
        if (isScrolledToBottom) {
            // Scrolling to position 0 keeps the bottom row in view, so an item added at the bottom
            // is shown at once.
            findViewById<RecyclerView>(R.id.recyclerViewChat).scrollToPosition(0)
        }
    }

    private fun onErrorOccurred(error: ChatViewModel.Error) {
        when (error) {
            // Each error value maps to its own toast message.
            ChatViewModel.Error.SEND_MESSAGE -> showToast(R.string.coach_error_sendMessage)
            ChatViewModel.Error.ALREADY_TYPING -> showToast(R.string.coach_error_alreadyTyping)
        }
    }

    private fun onLoadingChanged(loading: Boolean) {
        findViewById<View>(R.id.viewLoading).visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun onShowWebView(url: String) {
        try {
            // ACTION_VIEW hands the URL to whatever app on the device can open it. The catch stops
            // a missing handler from crashing this screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (exception: ActivityNotFoundException) {
            // Ignored when no application can open the URL
        }
    }

    private fun onCoachNameChanged(name: String?) {
        // A null name is formatted as an empty string, so the button label leaves the name out
        // instead of showing the text null.
        findViewById<Button>(R.id.buttonStartChat).text = getString(R.string.coach_heyEvy_button, name ?: "")
    }
}
