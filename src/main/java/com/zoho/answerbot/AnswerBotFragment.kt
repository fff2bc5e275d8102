/*
 * Hosts the bot chat screen on top of BaseChatFragment. When the data stores arrive it launches
 * ChatSetupCoroutine on the lifecycle scope, and it wires the input box, send button and
 * agent-transfer icon to the view model held in viewModel2. Typed text flows through
 * ChatBoxTextWatcher into the view model, and the view model's inputText and messageLiveData flow
 * back into the box and into session-expiry handling. Chat actions and data queries go either to
 * the ASAP hook of the current app id or back to the view model. setViewModel must run before
 * onViewCreated, because bindViews only observes a view model that is already set.
 */
package com.zoho.answerbot

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName.SESSION_EXPIRED
import com.zoho.desk.conversation.util.ZDResourceUtil.ZDResourceName.TEXT_PLACEHOLDER
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZConfigUtil
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZDThemeUtil.ZDColorEnum as COLOR
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.BaseChatFragment
import com.zoho.im.chat.ChatViewModel as GCBaseViewModel
import com.zoho.im.chat.R
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ZDGCSessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class AnswerBotFragment : BaseChatFragment() {
     /**
      * This is the same object given to attachViewModel, kept here with its answer-bot type so
      * that submitInput, chatCount and the other members can be reached without a cast.
      */
     private var viewModel2: ChatViewModel? = null
     /**
      * This is only stored and returned through the companion; nothing in this class reads it.
      */
     private var handler: ChatViewModelFactory? = null

    companion object {

        /**
         * The base fragment and viewModel2 get the same instance. The cast target is non-null, so
         * a null argument throws at the cast.
         */
        fun setViewModel(fragment: AnswerBotFragment, viewModel: ChatViewModel?) {
            fragment.attachViewModel(viewModel as GCBaseViewModel)
            fragment.viewModel2 = viewModel
        }

        fun getHandler(fragment: AnswerBotFragment): ChatViewModelFactory? {
            return fragment.handler
        }

        fun setHandler(fragment: AnswerBotFragment, handler: ChatViewModelFactory?) {
            fragment.handler = handler
        }

        fun getViewModel(fragment: AnswerBotFragment): ChatViewModel? {
            return fragment.viewModel2
        }

        /**
         * Bot mode picks botId, otherwise flowId. The same choice is repeated inline in bindViews,
         * onAction and onDataFetch, so a change to it must be made in each place.
         */
        fun getAppId(fragment: AnswerBotFragment): String {
            return if (fragment.isBotMode) fragment.botId else fragment.flowId
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_zia_chat, container, false)
    }


    /**
     * The three stores come from the base class. Setup runs as a coroutine on lifecycleScope, so
     * it is cancelled once the fragment's lifecycle is destroyed.
     */
    override fun initDataStores(
        chatDataStore: NewChatDataStoreInterface,
        chatResourceDataSource: ZDChatInterface,
        localDataSource: SessionKeyValueDao
    ) {
        lifecycleScope.launch(
            block = ChatSetupCoroutine(
                this@AnswerBotFragment,
                localDataSource,
                chatResourceDataSource,
                chatDataStore
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ZDThemeUtil.getColor(COLOR.WINDOW_BACKGROUND))
        // progressBar is the base class's field; the layout must contain progress_loader, or the
        // !! below throws.
        progressBar = view.findViewById(R.id.progress_loader)
        DrawableCompat.setTint(
            progressBar!!.indeterminateDrawable,
            ZDThemeUtil.getColor(COLOR.COLOR_ACCENT)
        )
        bindViews(view)
    }

    private fun bindViews(view: View) {
        // appId is fixed when the views are bound, and the agent-transfer click handler further
        // down captures this value.
        val appId = if (isBotMode) botId else flowId
        val sendButton: ConstraintLayout? = view.findViewById(R.id.send_button)
        val sendBg = view.findViewById<ImageView>(R.id.send_bg)
        val powered_by_asap = view.findViewById<TextView>(R.id.powered_by_asap)
        val chatBox = view.findViewById<EditText>(R.id.chat_box)
        val transferToAgent = view.findViewById<ImageView>(R.id.transfer_to_agent)

        chatBox.setBackgroundColor(ZDThemeUtil.getColor(COLOR.WINDOW_BACKGROUND))
        chatBox.background =
            resources.getDrawable(R.drawable.chat_box_rounded_bg_stroke)
        sendBg.imageTintList =
            ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(COLOR.COLOR_ACCENT))
        powered_by_asap.setTextColor(ZDThemeUtil.getColor(COLOR.HINT))

        // The button starts disabled; ChatBoxTextWatcher enables it for non-empty text and also
        // controls its visibility.
        sendButton?.isEnabled = false
        chatBox.hint = ZDResourceUtil.renderLabel(TEXT_PLACEHOLDER)
        chatBox.setHintTextColor(ZDThemeUtil.getColor(COLOR.HINT))
        chatBox.setTextColor(ZDThemeUtil.getColor(COLOR.TEXT_COLOR_PRIMARY))
        // This is multi-line text capped at six visible lines; the watcher sets maxLines to 6
        // again on every change.
        chatBox.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        chatBox.isSingleLine = false
        chatBox.maxLines = 6

        // The watcher takes a non-null button, so the layout must contain send_button.
        chatBox.addTextChangedListener(ChatBoxTextWatcher(chatBox, sendButton!!, this))
        // submitInput takes no argument, so the text to send must already be in the view model,
        // where the watcher puts each edit through setInputText.
        sendButton.setOnClickListener {
            viewModel2?.submitInput()
        }

        // The equality check breaks a loop. setText would fire the watcher, the watcher calls
        // setInputText, and that would update inputText again.
        viewModel2?.inputText?.observe(viewLifecycleOwner) { text ->
            if (chatBox.text.toString() != text) {
                chatBox.setText(text)
            }
        }
        viewModel2?.messageLiveData?.observe(viewLifecycleOwner) {
            // Only the SESSION_EXPIRED value is acted on; other messages are ignored here.
            if (it == ZDGCSessionInfo.SESSION_EXPIRED) {
                val appId = if (isBotMode) botId else flowId
                // An expired session wipes the bot's files for this app id before telling the
                // user. Its stored chat is wiped by the use case before it starts the new session:
                // a wipe from here (clearBotData) raced that and could drop the new session.
                ChatHelper.clearBotFilesAt(appId, requireContext().filesDir.absolutePath)
                Toast.makeText(
                    context,
                    ZDResourceUtil.renderLabel(SESSION_EXPIRED),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // The active icon uses the primary text colour, and the inactive one uses the hint colour.
        val activeDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.agent_transfer)?.apply {
                setTint(ZDThemeUtil.getColor(COLOR.TEXT_COLOR_PRIMARY))
            }

        val inactiveDrawable =
            ContextCompat.getDrawable(requireContext(), R.drawable.agent_transfer_inactive)
                ?.apply {
                    setTint(ZDThemeUtil.getColor(COLOR.HINT))

                }
        // An enabled, unselected view matches the first entry and a disabled view matches the
        // second. An enabled, selected view matches neither, and the StateListDrawable then draws
        // nothing.
        val stateListDrawable =
            StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_selected), activeDrawable)
                addState(intArrayOf(-android.R.attr.state_enabled), inactiveDrawable)
            }

        transferToAgent.setImageDrawable(stateListDrawable)
        // Null and empty footer content both skip this, so the footer is only made visible when
        // there is text to show.
        if (ZConfigUtil.getFooterContent()
                ?.isNotEmpty() == true
        ) {
            powered_by_asap.visibility = View.VISIBLE
            powered_by_asap.text = ZConfigUtil.getFooterContent()
        }
        // The icon is only shown and made clickable when the hook for this app id reports
        // isSaleIqEnabled.
        if (ZInternalUtil.getASAPHook(appId).isSaleIqEnabled) {
            transferToAgent.visibility = View.VISIBLE
            transferToAgent.setOnClickListener {
                ZInternalUtil.getASAPHook(appId).showSaleIqChat(requireActivity())
            }
        }
    }

    /**
     * Attachments are not handled by this screen.
     */
    override fun onFileSelected(attachmentUri: String, displayMessage: String) {

    }

    /**
     * Returning null means no custom view holder is supplied for any customViewType.
     */
    override fun getCustomHolder(
        parent: ViewGroup,
        customViewType: Int,
        actionListeners: ZDChatActionsInterface
    ): RecyclerView.ViewHolder? {
        return null
    }

    override fun onStoragePermissionGranted() {
    }

    /**
     * OpenKB, OpenKbWithUrl and MoreAssistance are handled through the hook for the current app
     * id; every other action goes to the view model's processAction.
     */
    override fun onAction(chatAction: ZDChatAction) {
        val appId = if (isBotMode) botId else flowId
        when (chatAction) {
            is ZDChatAction.OpenKB -> {
                // The title is the first line of the stored message's "message" JSON field: "Reset
                // password\nSteps" gives "Reset password". This needs a non-null chat whose
                // typeObject has that key.
                viewModel2?.fetchMessage(chatAction.sessionId) { message ->
                    val title =
                        JSONObject(message.chat!!.typeObject).getString("message")
                            .substringBefore("\n")
                    ZInternalUtil.getASAPHook(appId).showKbDetails(requireActivity(), title)
                }
            }

            is ZDChatAction.OpenKbWithUrl -> {
                // Here the source URL, not a title, is passed to showKbDetails.
                val url = chatAction.source
                ZInternalUtil.getASAPHook(appId).showKbDetails(requireActivity(), url)
            }

            is ZDChatAction.MoreAssistance -> {
                val subject = chatAction.subject
                // With isSaleIqEnabled the user goes to showSaleIqChat; otherwise a ticket form
                // opens with the action's subject and an empty second string.
                if (ZInternalUtil.getASAPHook(appId).isSaleIqEnabled) {
                    ZInternalUtil.getASAPHook(appId).showSaleIqChat(requireActivity())
                } else {
                    ZInternalUtil.getASAPHook(appId).showSubmitTicket(
                        requireActivity(),
                        subject,
                        "",
                        object : ZDChatCallback.ZDAsapHook.ZDTicketSuccess {
                            override fun onSuccess(ticketNumber: String) {
                                // The ticket number goes back into the chat as a message, sent on
                                // Dispatchers.IO inside lifecycleScope, so it does not run if the
                                // lifecycle is already destroyed.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    viewModel2?.sendMessage(ticketNumber)
                                }
                            }
                        })
                }
            }

            else -> {
                viewModel2?.processAction(chatAction)
            }
        }
    }

    /**
     * Only SalesIqConfig is answered, echoing the query's session and message ids with the hook's
     * isSaleIqEnabled. For other queries the callback is never invoked.
     */
    override fun onDataFetch(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
        when (chatQuery) {
            is ZDChatQuery.SalesIqConfig -> {
                callback(
                    ZDChatData.SalesIqEnabled(
                        chatQuery.sessionId, chatQuery.messageId, ZInternalUtil.getASAPHook(
                            if (isBotMode) botId else flowId
                        ).isSaleIqEnabled
                    )
                )
            }
            else -> {}
        }
    }

}
