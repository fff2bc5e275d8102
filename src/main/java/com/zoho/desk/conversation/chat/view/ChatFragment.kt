/*
 * Shows a paged chat message list and relays user actions between the list adapter and a host,
 * either the parent fragment or the activity, that implements ZDChatActionsInterface. Nothing
 * loads until a fragment result keyed "chat" delivers sessionId and appId. Each such result calls
 * cancelScope on the view model and then collects a new paged flow into the adapter. A load-state
 * listener jumps to the newest message once a load completes, and a scroll listener toggles the
 * scroll-down button and requests a sync when the user scrolls up near the top. The carousel's OK
 * result is turned back into a SubmitAction.
 */
package com.zoho.desk.conversation.chat.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.carousel.ZDCarouselActivity
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.adapter.ChatMessageAdapter
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.database.ZDChatDb
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.NewMessageItemAnimator
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZFlowDetails
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ChatFragment : Fragment() {

    /**
     * Resolved on first use, and the parent fragment takes priority over the activity. If neither
     * implements the interface, a message is logged and null is kept, so every forwarded call
     * below does nothing.
     */
    private val chatInteractionLazy = lazy {
        if (parentFragment is ZDChatActionsInterface) {
            parentFragment as ZDChatActionsInterface
        } else if (activity is ZDChatActionsInterface) {
            activity as ZDChatActionsInterface
        } else {
            Logger.checkAndLogMessage("$context must implement ZDChatInteractionEventInterface")
            null
        }
    }

    private val newChatDataStoreLazy = lazy {
        NewChatDataStoreFactory.create(requireContext())
    }

    /**
     * Both this and the data store call requireContext, so they must first be read while the
     * fragment is attached. A null database instance fails at the !! assertion.
     */
    private val viewModelFactoryLazy = lazy {
        ChatViewModelFactory2(
            ZDChatDb.getInstance(requireContext())!!,
            newChatDataStoreLazy.value
        )
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the view model outlives
     * individual view instances.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(
            this,
            viewModelFactoryLazy.value
        ).get(ChatViewModel::class.java)
    }

    /**
     * The adapter is held by the fragment rather than by the view, which is why onDestroyView must
     * detach the load-state listener.
     */
    private val adapterLazy = lazy {
        ChatMessageAdapter(
            actionListener
        )
    }
    /**
     * Handles some actions locally before passing them on, and is also used by the fragment itself
     * to send sync and submit actions.
     */
    private val actionListener = object : ZDChatActionsInterface {
        override fun getCustomHolder(
            parent: ViewGroup,
            viewType: Int,
            actionListeners: ZDChatActionsInterface,
        ): RecyclerView.ViewHolder? {
            // Returns null when no host was found.
            return chatInteractionLazy.value?.getCustomHolder(parent, viewType, actionListeners)
        }

        override fun onDataFetch(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
            chatInteractionLazy.value?.onDataFetch(chatQuery, callback)

        }

        override fun onAction(chatAction: ZDChatAction) {
            // Requests focus on the dummy EditText and closes the keyboard from there, so the
            // keyboard is dismissed after a skip or submit.
            if (chatAction is ZDChatAction.SkipMessage || chatAction is ZDChatAction.SubmitAction) {
                view?.findViewById<EditText>(R.id.dummy)?.apply {
                    requestFocus()
                    ZDUIUtil.closeKeyBoard(this)
                }
            }
            if (chatAction is ZDChatAction.OpenDetailView) {
                // The media of the message page by page (ZDCarouselActivity); its Done submits the choice.
                val intent = Intent(requireContext(), ZDCarouselActivity::class.java).putExtra("messageId", chatAction.messageId)
                    .putExtra("type", chatAction.type).putExtra("position", chatAction.position)
                // The result comes back to onActivityResult under DETAIL_PREVIEW_REQUEST_CODE.
                startActivityForResult(intent.putExtra("isClickable", chatAction.isClickable), DETAIL_PREVIEW_REQUEST_CODE)
            }
            // Every action, including those handled above, is still forwarded to the host.
            chatInteractionLazy.value?.onAction(chatAction)
        }
    }

    private var sessionId: String? = null
    private var appId: String ? = null
    /**
     * Stays true until the first completed load, so the initial list opens at the newest message.
     */
    private var autoScroll: Boolean = true
    /**
     * Kept so that onDestroyView can remove the listener from the adapter.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView: RecyclerView = view.findViewById(R.id.chat_list)
        val btn: FloatingActionButton = view.findViewById(R.id.scroll_down_button)
        val layoutManager = LinearLayoutManager(requireContext())
        // Keeps short lists pinned to the bottom, as a chat view expects.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager

        recyclerView.adapter = adapterLazy.value
        lifecycleScope.launch {
            // Runs on every load-state change but acts only when the source refresh is idle and
            // appending has reached the end.
            val listener: (CombinedLoadStates) -> Unit = { loadState ->
                if (loadState.source.refresh is LoadState.NotLoading &&
                    loadState.append.endOfPaginationReached
                ) {
                    // Walks the snapshot backwards and picks the last item whose direction is
                    // non-empty. For example, with [A "in", B "", C ""] it picks A.
                    val lastData =
                        adapterLazy.value.snapshot().items.listIterator(
                            adapterLazy.value.snapshot().items.size
                        )
                            .run {
                                var lastData: NewChatModel? = null
                                while (hasPrevious()) {
                                    val data = previous()
                                    if (data.message.chat.direction.isNotEmpty()) {
                                        lastData = data
                                        break
                                    }
                                }
                                lastData
                            }
                    lastData?.let {
                        // Scrolls on the first completed load, or when the last directed message
                        // is incoming with status "SUBMITTED". Otherwise the user's position is
                        // kept.
                        if (autoScroll || (it.message.chat.direction == "in" && it.message.chat.status == "SUBMITTED")) {
                            recyclerView.scrollToPosition(adapterLazy.value.itemCount - 1)
                        }
                    }
                    // Cleared after any completed load, even when no directed message was found.
                    autoScroll = false
                }
            }
            loadStateListener = listener
            adapterLazy.value.addLoadStateListener(listener)
        }

        ViewCompat.setBackgroundTintList(
            btn,
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
        )
        ImageViewCompat.setImageTintList(
            btn,
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        )

        btn.setOnClickListener {
            recyclerView.scrollToPosition(adapterLazy.value.itemCount - 1)
        }

        btn.hide()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A negative dy means the user is scrolling up toward older messages.
                if (dy < 0) {
                    ZDUIUtil.closeKeyBoard(recyclerView)
                }
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // The button stays hidden while the last item is visible.
                if (lastVisibleItem >= layoutManager.itemCount - 1) {
                    btn.hide()
                } else {
                    btn.show()
                }

                // The sync fires only when scrolling up, with the first visible position below 10,
                // a non-empty list and selectable false. Setting selectable to true below stops
                // further scrolls from resending until submitData resets it.
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() < 10 && adapterLazy.value.itemCount > 0 && adapterLazy.value.selectable.not()) {
                    adapterLazy.value.peek(0)?.message // Skip the sync call when the first item's index is 1
                        ?.let {
                            if (it.chat?.index == 1L) {
                                // Returning from onScrolled leaves selectable false and sends
                                // nothing.
                                return
                            }
                        }
                    adapterLazy.value.selectable = true
                    adapterLazy.value.peek(0)?.let {
                        // A null index is sent as 0.
                        val messageIndex =
                            it.message.chat.index
                        actionListener.onAction(
                            ZDChatAction.SyncMessage(
                                it.message.chat.sessionId,
                                it.message.chat.messageId,
                                messageIndex ?: 0

                            )
                        )
                    }
                }
            }
        })
        recyclerView.itemAnimator = NewMessageItemAnimator()
        // Bound to viewLifecycleOwner, so the listener goes away with the view. Every new "chat"
        // result restarts loading.
        parentFragmentManager.setFragmentResultListener("chat", viewLifecycleOwner) { key, result ->
            sessionId = result.getString("sessionId", "")
            // A missing "sessionId" becomes "", but a missing "appId" stays null and makes the
            // appId!! below throw.
            appId = result.getString("appId")
            viewModelLazy.value.cancelScope()
            lifecycleScope.launch {
                // The flow ids are "GC_CUSTOM_FLOW" followed by every flowId from
                // ZFlowDetails.flows.
                val flows = arrayListOf<String>().apply {
                    add("GC_CUSTOM_FLOW")
                    addAll(ZFlowDetails.flows.map { it.flowId })
                }
                viewModelLazy.value.pagedMessages(
                    sessionId!!,
                    appId!!,
                    flows,
                    SupervisorJob()
                )
                    .collectLatest {
                        // collectLatest drops the handling of an older PagingData when a newer one
                        // arrives. Resetting selectable to false re-arms the scroll-up sync.
                        adapterLazy.value.selectable = false
                        adapterLazy.value.submitData(it)
                    }
            }
        }
    }

    /**
     * Lets outside callers route actions through the same local handling before they reach the
     * host.
     */
    fun getActionListener(): ZDChatActionsInterface {
        return actionListener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val spokenText = results?.get(0)
        }
        // Only the chat of the "message" extra is used. A missing extra or chat sends nothing.
        if (requestCode == DETAIL_PREVIEW_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val chat = data?.getParcelableExtra<Message>("message")?.chat
            chat?.let { actionListener.onAction(ZDChatAction.SubmitAction(it.sessionId, it.messageId)) }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_fragment_chat, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Closes the keyboard every time the fragment resumes.
        view?.let {
            ZDUIUtil.closeKeyBoard(it)
        }
    }

    override fun onDestroyView() {
        // The adapter outlives the view, so a listener left attached would keep reaching a
        // destroyed RecyclerView.
        loadStateListener?.let { adapterLazy.value.removeLoadStateListener(it) }
        loadStateListener = null
        super.onDestroyView()
    }

    companion object {
        /**
         * These request codes tell the results apart in onActivityResult.
         */
        const val DETAIL_PREVIEW_REQUEST_CODE = 100
        const val SPEECH_REQUEST_CODE = 101

        @JvmStatic
        fun newInstance(sessionId: String, botId: String) =
            ChatFragment().apply {
                arguments = Bundle().apply {
                    putString("sessionId", sessionId)
                    putString("appId", botId)
                }
            }
    }
}
