/*
 * Hosts the chat screen: it builds two remote repositories and a ChatViewModel from the fragment's
 * app id (botId in bot mode, else flowId), org id and locale, then inflates fragment_chat, themes
 * its views and wires the input, menu, attachment and restart controls. User actions go to the
 * view model through viewModel3 (send text, refresh, send attachments), and LiveData observers
 * push its state back into view visibility and the input box. Chat actions and data queries from
 * the base fragment are handled here or forwarded to the view model; actions handled here include
 * file choosers, knowledge-base hooks, ticket submission and article lookup with a cache. Every
 * view-model call goes through the nullable viewModel3, so observers and actions do nothing unless
 * initDataStores has already run.
 */
package com.zoho.chat.ui

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.ZDArticleMeta
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZConfigUtil
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.AnimatedPopupWindow
import com.zoho.im.chat.BaseChatFragment
import com.zoho.im.chat.InputType
import com.zoho.im.chat.PopupWindowFactory
import com.zoho.im.chat.R
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.dismissPopup
import com.zoho.im.chat.showAboveView
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ZDGCSessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatFragment2 : BaseChatFragment() {

    val messageLimit = 1600

    override fun initDataStores(
        chatDataStore: NewChatDataStoreInterface,
        chatResourceDataSource: ZDChatInterface,
        localDataSource: SessionKeyValueDao
    ) {
        val repository: ServiceFactory = BusinessMessagingRegistry.serviceFactory
        // The domain is stored on the shared registry before the repositories below are created.
        BusinessMessagingRegistry.domain = domain

        // Both repositories are built with identical arguments; this one becomes remoteDataHandler
        // and the next one imRemoteDataHandler.
        val dataHandler = BusinessMessagingRegistry.createDefaultRepository(
            if (isBotMode) botId else flowId, orgId, getLocale()
        )

        val imDataHandler = BusinessMessagingRegistry.createRepository(
            if (isBotMode) botId else flowId, orgId, getLocale()
        )

        // Files go under the app's private filesDir. IO is the dispatcher for background work and
        // Main is the dispatcher for UI updates.
        viewModelFactory = ChatViewModelFactory(
            remoteDataHandler = dataHandler,
            imRemoteDataHandler = imDataHandler,
            chatDataStore,
            chatResourceDataSource,
            workerImpl = BusinessMessagingRegistry.getChatService(requireContext()),
            localDataSource = localDataSource,
            appId = if (isBotMode) botId else flowId,
            locale = getLocale(),
            domain = domain,
            directoryPathForFileStorage = requireContext().filesDir.absolutePath,
            ioDispatcher = Dispatchers.IO,
            mainDispatcher = Dispatchers.Main
        )

        // A provider scoped to this fragment returns the fragment's existing ChatViewModel if one
        // is already stored, so the factory only builds a new one the first time.
        val viewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(ChatViewModel::class.java)
        // The base fragment gets the view model through attachViewModel, and the typed reference
        // is also kept in viewModel3 for this class's own calls.
        attachViewModel(viewModel)

        viewModel3 = viewModel
    }

    /**
     * Returns null until initDataStores has run.
     */
    fun getViewModel(): ChatViewModel? {
        return viewModel3
    }

    /**
     * Every use is a safe call, so clicks, observers and queries made while this is null are
     * silently skipped.
     */
    private var viewModel3: ChatViewModel? = null

    /**
     * Assigned and used right away in initDataStores; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModelFactory: ChatViewModelFactory

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // progressBar and contentLayout are base-class fields; the progressBar!! below throws if
        // the layout lacks progress_loader.
        progressBar = view.findViewById(R.id.progress_loader)
        contentLayout = view.findViewById(R.id.welcome_view)
        val send = view.findViewById<View>(R.id.send)
        DrawableCompat.setTint(progressBar!!.indeterminateDrawable, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        view.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))

        val chatGroup = view.findViewById<ConstraintLayout>(R.id.chat_group)
        // The chat group is made visible explicitly, whatever its visibility in the layout.
        chatGroup.visibility = View.VISIBLE

        setupViews(view)

        val voiceBtn = view.findViewById<FloatingActionButton>(R.id.voice)
    }

    /**
     * Order matters: views are found, themed and given listeners first, and observeViewModel runs
     * last so its observers act on views that are already configured.
     */
    private fun setupViews(view: View) {
        // --- 1. Find Views from XML ---
        val menu = view.findViewById<ImageView>(R.id.menu)
        val attachment = view.findViewById<ImageView>(R.id.attachment)
        val sendButton = view.findViewById<ConstraintLayout>(R.id.send_button)
        val sendBg = view.findViewById<ImageView>(R.id.send_bg)
        val transferToAgent = view.findViewById<ImageView>(R.id.transfer_to_agent)
        val chatGroup = view.findViewById<ConstraintLayout>(R.id.chat_group)
        val chatAction = view.findViewById<Group>(R.id.chat_action)
        val inputGroup = view.findViewById<ConstraintLayout>(R.id.input_group)
        val chatBox = view.findViewById<EditText>(R.id.chat_box)
        val tapToChat = view.findViewById<TextView>(R.id.tap_to_chat)
        val reInit = view.findViewById<TextView>(R.id.re_init)
        val poweredByAsap = view.findViewById<TextView>(R.id.powered_by_asap)
        val reinitIcon = view.findViewById<ImageView>(R.id.reinit_icon)
        val progressLoader = view.findViewById<FrameLayout>(R.id.loader)
        val loadingIndicator = view.findViewById<ProgressBar>(R.id.loader_progress)

        // --- 2. Setup attachment options popup and its Views ---
        val attachmentOptionsView = LayoutInflater.from(requireContext()).inflate(R.layout.custom_attachment_options_layout, null, false)

        val attachmentBottomsheetLayout = view.findViewById<View>(R.id.attachment_area)
        // The options layout is inflated once with no parent and reused as the content of every
        // popup created on attachment taps.
        val attachmentPartOption = attachmentOptionsView.findViewById<LinearLayout>(R.id.attachment_part)
        val layoutCamera = attachmentOptionsView.findViewById<LinearLayout>(R.id.layoutCamera)
        val layoutGallery = attachmentOptionsView.findViewById<LinearLayout>(R.id.layoutGallery)
        val layoutDocument = attachmentOptionsView.findViewById<LinearLayout>(R.id.layoutDocument)
        val title = view.findViewById<TextView>(R.id.title)
        val hint = view.findViewById<TextView>(R.id.hint)
        val textCamera = attachmentOptionsView.findViewById<TextView>(R.id.textCamera)
        val textGallery = attachmentOptionsView.findViewById<TextView>(R.id.textGallery)
        val textDocument = attachmentOptionsView.findViewById<TextView>(R.id.textDocument)
        val imageCamera = attachmentOptionsView.findViewById<ImageView>(R.id.imageCamera)
        val imageGallery = attachmentOptionsView.findViewById<ImageView>(R.id.imageGallery)
        val imageFile = attachmentOptionsView.findViewById<ImageView>(R.id.imageFile)

        // --- 3. Apply Theme and Tint ---
        val tintColor = ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
        loadingIndicator.indeterminateTintList = ZDUIUtil.getTintColorList(tintColor)

        reInit.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.RESTART_CHAT)
        reInit.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        menu.setIconTint(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY)
        poweredByAsap.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        sendBg.setIconTint(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
        // The send button starts disabled; ChatBoxWatcher is handed this button along with the
        // text box.
        sendButton.isEnabled = false
        chatGroup.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))
        chatBox.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))
        // Assigning a background replaces the plain color set just above with the rounded stroke
        // drawable.
        chatBox.background = resources.getDrawable(R.drawable.chat_box_rounded_bg_stroke)

        // The same corner radius is read from the conversation module's dimensions so the options
        // panel matches the input view.
        val cornerRadius = view.context.resources.getDimension(com.zoho.desk.conversation.R.dimen.input_view_corner_radius)
        // Apply the same rounded corner values to all four corners
        val radii = floatArrayOf(
            cornerRadius, cornerRadius, // Top-left
            cornerRadius, cornerRadius, // Top-right
            cornerRadius, cornerRadius, // Bottom-right
            cornerRadius, cornerRadius  // Bottom-left
        )

        // Create the rounded background
        val roundedBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // GradientDrawable expects eight values here, one x/y radius pair per corner, in the
            // order top-left, top-right, bottom-right, bottom-left.
            cornerRadii = radii
            setColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND)) // Background color
            // The stroke width of 2 is in pixels, not dp.
            setStroke(2, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.FORM_FIELD_BORDER)) // Stroke color and width
        }

        // Apply the background and stroke to the attachmentPartOption layout
        attachmentPartOption.background = roundedBackground

        title.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        hint.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        textCamera.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        textGallery.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        textDocument.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))

        imageCamera.setIconTint(ZDThemeUtil.ZDColorEnum.ICON_TINT)
        imageGallery.setIconTint(ZDThemeUtil.ZDColorEnum.ICON_TINT)
        imageFile.setIconTint(ZDThemeUtil.ZDColorEnum.ICON_TINT)
        attachment.setIconTint(ZDThemeUtil.ZDColorEnum.ICON_TINT)

        // Enabled and disabled icons for the transfer-to-agent button
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.agent_transfer)
        // Enabled state uses the primary text color and the disabled icon uses the hint color.
        drawable?.setTint(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))

        val drawableDisabled = ContextCompat.getDrawable(requireContext(), R.drawable.agent_transfer_inactive)
        drawableDisabled?.setTint(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))

        val stateListDrawable = StateListDrawable()
        // StateListDrawable uses the first entry whose states match. The first entry needs enabled
        // and not selected, and the second matches any disabled state, so toggling isEnabled swaps
        // the icon.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_selected), drawable)
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), drawableDisabled)
        transferToAgent.setImageDrawable(stateListDrawable)

        val footer = ZConfigUtil.getFooterContent()
        // The footer label is shown only for a non-empty footer; otherwise its visibility stays as
        // the layout set it.
        if (!footer.isNullOrEmpty()) {
            poweredByAsap.visibility = View.VISIBLE
            poweredByAsap.text = ZConfigUtil.getFooterContent()
        }
        chatBox.hint = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.TEXT_PLACEHOLDER)
        chatBox.setHintTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        chatBox.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        // Multi-line text input grows up to six visible lines and then scrolls.
        chatBox.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        chatBox.isSingleLine = false
        chatBox.maxLines = 6
        val textWatcher = ChatBoxWatcher(chatBox, sendButton, this, chatBox)
        chatBox.addTextChangedListener(textWatcher)

        // The menu icon toggles the chat action group; see toggleMenu.
        menu.setOnClickListener { v ->
            toggleMenu(menu, chatAction, v)
        }
        attachment.setOnClickListener { v ->
            setupAttachmentOptions(attachmentOptionsView, layoutCamera, layoutGallery, layoutDocument, v)
        }
        // The restart label and icon get one shared listener.
        setClickListeners(reInit, reinitIcon, chatAction, menu, progressLoader, chatBox)
        sendButton.setOnClickListener { v ->
            onSendClick(v)
        }

        // viewLifecycleOwner detaches the observers when the view is destroyed, so a recreated
        // view does not get duplicate observers.
        observeViewModel(viewLifecycleOwner, chatBox, inputGroup, sendButton, tapToChat)
    }

    private fun toggleMenu(menuIcon: ImageView, chatAction: Group?, v: View) {
        // If the group is showing, it is hidden and the icon becomes zd_menu. If the group is
        // hidden, it is shown and the icon becomes zd_close.
        val isMenuOpen = chatAction?.isShown == true
        menuIcon.setImageResource(if (isMenuOpen) R.drawable.zd_menu else R.drawable.zd_close)
        chatAction?.visibility = if (isMenuOpen) View.GONE else View.VISIBLE
    }

    /**
     * Hides the action menu, resets its icon, shows the loader and closes the keyboard. It changes
     * only views here and makes no view-model call.
     */
    private fun onRestartClick(
        chatAction: Group,
        menu: ImageView,
        progressLoader: FrameLayout,
        chatBox: EditText,
        v: View
    ) {
        chatAction.visibility = View.GONE
        menu.setImageResource(R.drawable.zd_menu)
        progressLoader.visibility = View.VISIBLE
        ZDUIUtil.closeKeyBoard(chatBox)
    }

    private fun onReinitClick(progressLoader: FrameLayout?, v: View) {
        // The tapped view disables itself to block repeated refreshes; the connected-flag observer
        // sets it again when that flag changes.
        v.isClickable = false
        v.isEnabled = false
        viewModel3?.refresh()
        progressLoader?.visibility = View.VISIBLE
    }

    private fun onSendClick(v: View) {
        // Sends whatever input text the view model currently holds.
        viewModel3?.sendInputText()
    }


    /**
     * Attachment options pop up
     */
    private fun setupAttachmentOptions(
        attachmentOptionsView: View,
        layoutCamera: LinearLayout,
        layoutGallery: LinearLayout,
        layoutDocument: LinearLayout,
        hostView: View
    ) {
        // A new popup is created on each attachment tap, and the option listeners are reassigned
        // each time so they dismiss the newest popup.
        val popup = PopupWindowFactory.createPopup(this, attachmentOptionsView)
        popup.showAboveView(hostView)

        layoutCamera.setOnClickListener { v ->
            onCameraOptionClick(popup, v)
        }

        layoutGallery.setOnClickListener { v ->
            onGalleryOptionClick(popup, v)
        }

        layoutDocument.setOnClickListener { v ->
            onDocumentOptionClick(popup, v)
        }

    }

    private fun onCameraOptionClick(popup: AnimatedPopupWindow, v: View) {
        // Each option starts its permission or chooser flow first and then dismisses the popup.
        requestCameraPermission()
        popup.dismissPopup()
    }

    private fun onGalleryOptionClick(popup: AnimatedPopupWindow, v: View) {
        openImageChooser()
        popup.dismissPopup()
    }

    private fun onDocumentOptionClick(popup: AnimatedPopupWindow, v: View) {
        openFileChooser()
        popup.dismissPopup()
    }
    /**
     * Converts a theme color enum into a tint list for the image.
     */
    private fun ImageView.setIconTint(color: ZDThemeUtil.ZDColorEnum) {
        imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(color))
    }

    private fun setClickListeners(
        reInit: TextView,
        reinitIcon: ImageView,
        chatAction: Group,
        menu: ImageView,
        progressLoader: FrameLayout,
        chatBox: EditText
    ) {
        // The restart label and its icon share one listener
        val restartListener = View.OnClickListener { v ->
            onRestartClick(chatAction, menu, progressLoader, chatBox, v)
        }
        reInit.setOnClickListener(restartListener)
        reinitIcon.setOnClickListener(restartListener)
    }

    private fun observeViewModel(
        lifecycleOwner: LifecycleOwner,
        chatBox: EditText,
        inputGroup: ConstraintLayout,
        sendButton: ConstraintLayout,
        tapToChat: TextView
    ) {
        viewModel3?.getInputText()?.observe(lifecycleOwner) {
            // Equal text is skipped because setText would move the cursor to the start and fire
            // the TextWatcher again for a value that came from the view model.
            if (chatBox.text.toString() != it)
                chatBox.setText(it)
        }

        // These are looked up through the fragment's nullable view, so the observers below do
        // nothing if no view exists.
        val attachmentLayout = view?.findViewById<ImageView>(R.id.attachment)
        val transferToAgent = view?.findViewById<ImageView>(R.id.transfer_to_agent)
        val progressLoader = view?.findViewById<FrameLayout>(R.id.loader)

        viewModel3?.getChatStatus()?.observe(lifecycleOwner) {
            // Chat status drives the base progressBar (progress_loader), while the loading flag
            // below drives the loader frame.
            progressBar?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel3?.getAttachments()?.observe(lifecycleOwner) {
            attachmentLayout?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel3?.getLoadingFlag()?.observe(lifecycleOwner) {
            progressLoader?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel3?.getMediatorState()?.observe(lifecycleOwner) {
            // In ENTER_INPUT the input shows, and send is visible only for non-blank text: "  "
            // hides it, "hi" shows it. TAP_TO_CHAT shows only the prompt, and any other state
            // hides all three.
            if (it == InputType.ENTER_INPUT) {
                tapToChat.visibility = View.GONE
                inputGroup.visibility = View.VISIBLE
                sendButton.visibility =
                    if (chatBox.text.trim().isNotEmpty()) View.VISIBLE else View.GONE
            } else if (it == InputType.TAP_TO_CHAT) {
                inputGroup.visibility = View.GONE
                sendButton.visibility = View.GONE
                tapToChat.visibility = View.VISIBLE
            } else {
                inputGroup.visibility = View.GONE
                sendButton.visibility = View.GONE
                tapToChat.visibility = View.GONE
            }
        }

        viewModel3?.getConnectedFlag()?.observe(lifecycleOwner) {
            // While connected is true the transfer-to-agent button is disabled and shows its
            // inactive icon; when connected is false it is enabled again.
            transferToAgent?.isClickable = !it
            transferToAgent?.isEnabled = !it
        }

        transferToAgent?.setOnClickListener {
            // Tapping transfer-to-agent runs the reinit path: it disables the button, refreshes
            // the view model and shows the loader.
            onReinitClick(progressLoader, it)
        }

        viewModel3?.getPendingMessages()?.observe(lifecycleOwner) {
            // Only SESSION_EXPIRED is acted on: stored data for the current app id is cleared with
            // an EmptyClearDataCallback, and a short toast shows the session-expired label.
            if (it == ZDGCSessionInfo.SESSION_EXPIRED) {
                ChatHelper.clearBotData(requireContext(), if (isBotMode) botId else flowId, EmptyClearDataCallback())
                Toast.makeText(
                    context, ZDResourceUtil.renderLabel(
                        ZDResourceUtil.ZDResourceName.SESSION_EXPIRED),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFileSelected(attachmentUri: String, displayMessage: String) {
        // A chosen file's URI and display text are handed to the view model to send.
        viewModel3?.sendAttachment(attachmentUri, displayMessage)
    }

    override fun getCustomHolder(
        parent: ViewGroup,
        viewType: Int,
        actionListeners: ZDChatActionsInterface
    ): RecyclerView.ViewHolder? {
        // Returning null supplies no custom view holder for any view type.
        return null
    }

    override fun onStoragePermissionGranted() {
    }

    override fun onAction(chatAction: ZDChatAction) {
        // UploadFile, OpenKB, OpenKbWithUrl and MoreAssistance are handled here; every other
        // action goes to the view model.
        when (chatAction) {
            is ZDChatAction.UploadFile -> {
                val viewModel = viewModel3 ?: return
                // The stored message is loaded first so the file chooser opens for it with the
                // action's accepted MIME types.
                viewModel.fetchMessage(chatAction.messageId) {
                    launchFileChooser(it, chatAction.acceptedType)
                }
            }

            is ZDChatAction.OpenKB -> {
                val viewModel = viewModel3 ?: return
                viewModel.fetchMessage(chatAction.sessionId) {
                    // The message text comes from the chat's typeObject JSON. getString throws
                    // JSONException if "message" is absent, and only the part before the first
                    // newline is kept, so "Title\nBody" becomes "Title".
                    val chatDetails = JSONObject(it.chat.typeObject).getString("message").substringBefore("\n")
                    ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).also { hook ->
                        hook.showKbDetails(requireActivity(), chatDetails)
                    }
                }
            }

            is ZDChatAction.OpenKbWithUrl -> {
                // The action's source is passed to the hook as is, with no message lookup.
                val url = chatAction.source
                ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).also { hook ->
                    hook.showKbDetails(requireActivity(), url)
                }
            }

            is ZDChatAction.MoreAssistance -> {
                val subject = chatAction.subject
                // The session id is read on IO, with "" if there is no view model, and the hook UI
                // is then started on Main. On ticket success the session is cleared on IO with the
                // returned ticket number.
                lifecycleScope.launch(Dispatchers.IO) {
                    val sessionId = viewModel3?.getSessionId() ?: ""
                    lifecycleScope.launch(Dispatchers.Main) {
                        ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).also { hook ->
                            if (hook.isSaleIqEnabled()) {
                                hook.showSaleIqChat(requireActivity())
                            } else {
                                hook.showSubmitTicket(requireActivity(), subject, sessionId,
                                    object : ZDChatCallback.ZDAsapHook.ZDTicketSuccess {
                                        override fun onSuccess(ticketNumber: String) {
                                            lifecycleScope.launch(Dispatchers.IO) {
                                                viewModel3?.clearSession(ticketNumber)
                                            }
                                        }
                                    })
                            }
                        }
                    }
                }
            }

            else -> {
                viewModel3?.performAction(chatAction)
            }
        }
    }

    override fun onDataFetch(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
        // Article details come from the view model's url-keyed cache when present. Otherwise the
        // hook fetches them, and the result is cached and returned only if the returned URL equals
        // the requested one; if not, the callback is not invoked.
        if (chatQuery is ZDChatQuery.GetArticleDetail) {
            // A missing "url" key yields the string "null", which is then used as the lookup key.
            val url = chatQuery.queryData["url"].toString()
            // Without a view model the query returns without invoking the callback.
            val articleMetas = viewModel3?.getArticleMetas() ?: return
            if (articleMetas.containsKey(url)) {
                articleMetas[url]!!.let {
                    callback.invoke(
                        ZDChatData.ZDArticlesDetails(
                            sessionId = chatQuery.sessionId,
                            messageId = chatQuery.messageId,
                            articleUrl = it.articleUrl,
                            title = it.title,
                            description = it.description
                        )
                    )
                }
            } else {
                ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).also { hook ->
                    hook.getArticleDetails(url, object : ZDChatCallback.ZDAsapHook.ZDArticleSuccess {
                        override fun onSuccess(articleUrl: String, title: String, description: String) {
                            if (articleUrl.equals(url)) {
                                // Storing the fetched meta in the shared map lets later queries
                                // for the same URL skip the hook call.
                                articleMetas[url] =
                                    ZDArticleMeta(articleUrl, title, description)
                                callback.invoke(
                                    ZDChatData.ZDArticlesDetails(
                                        sessionId = chatQuery.sessionId,
                                        messageId = chatQuery.messageId,
                                        articleUrl = articleUrl,
                                        title = title,
                                        description = description
                                    )
                                )
                            }
                        }
                    })
                }

            }
        } else if (chatQuery is ZDChatQuery.SalesIqConfig) {
            // Answered at once with the hook's current isSaleIqEnabled value.
            callback.invoke(
                ZDChatData.SalesIqEnabled(
                    sessionId = chatQuery.sessionId,
                    messageId = chatQuery.messageId,
                    isEnabled = ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).isSaleIqEnabled()
                )
            )
        } else {
            // All other query types are delegated to the view model with the same callback.
            viewModel3?.queryChat(chatQuery, callback)
        }
    }
}
