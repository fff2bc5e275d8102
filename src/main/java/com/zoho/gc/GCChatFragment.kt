/*
 * Hosts the group-chat screen by building a GroupChatManager for the current bot or flow and, when
 * custom flows were loaded, a GroupChatViewModel, then routing chat actions and data queries from
 * the base fragment to them. The id used everywhere is botId in bot mode and flowId otherwise.
 * Observers on the manager's live data update the title, open the end-chat dialog and clear an
 * expired session, and they are registered once per view lifecycle. The footer shows configured
 * text and an agent-transfer icon whose look follows its enabled state.
 */
package com.zoho.gc

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.gc.gc_base.ZConfigUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.BaseChatFragment
import com.zoho.im.chat.ChatComponents
import com.zoho.im.chat.R
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.util.ChatHelper
import com.zoho.im.chat.util.ZDGCEndChat
import com.zoho.im.chat.util.ZDGCSessionInfo
import kotlinx.coroutines.Dispatchers

class GCChatFragment : BaseChatFragment() {

    /**
     * Created in initDataStores and null until then, so every use goes through safe calls.
     */
    var baseViewModel: GroupChatManager? = null
    private var chatViewModelFactory: GroupChatManagerFactory? = null

    /**
     * Set only when ZFlowDetails.isCustomFlowLoaded is true at view creation; otherwise actions
     * and queries reach only baseViewModel.
     */
    var customFlowViewModel: GroupChatViewModel? = null
    private var customFlowViewModelFactory: GroupChatViewModelFactory? = null

    /**
     * View lifecycle owner that the observers were last registered against, used to skip
     * registering them twice.
     */
    private var observedOwner: LifecycleOwner? = null

    override fun initDataStores(
        chatDataStore: NewChatDataStoreInterface,
        chatResourceDataSource: ZDChatInterface,
        localDataSource: SessionKeyValueDao
    ) {
        // The factory receives the IO and Main dispatchers and the app's internal files directory
        // as its storage path.
        chatViewModelFactory = GroupChatManagerFactory(
            chatDataStore,
            chatResourceDataSource,
            GroupChatProvider.getWorker(requireContext()),
            localDataSource,
            requireContext().filesDir.absolutePath,
            if (isBotMode) botId else flowId,
            orgId,
            domain,
            getLocale(),
            Dispatchers.IO,
            Dispatchers.Main,
            isBotMode
        )
        // Scoping to this fragment means a GroupChatManager already held in the fragment's store
        // is returned as it is, and the factory above is then not used.
        baseViewModel = ViewModelProvider(this, chatViewModelFactory!!)[
            GroupChatManager::class.java]
        attachViewModel(baseViewModel!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND))
        // The layout must contain R.id.loader, because the tint below dereferences progressBar
        // with !! whether or not custom flows are loaded.
        progressBar = view.findViewById(R.id.loader)
        if (ZFlowDetails.isCustomFlowLoaded) {
            progressBar?.visibility = View.GONE
            customFlowViewModelFactory =
                GroupChatViewModelFactory(
                    Dispatchers.IO,
                    Dispatchers.Main,
                    ChatComponents.getChatDataStore(requireContext())
                )
            // clearChats runs only on the first view creation, not when the provider hands back
            // an existing GroupChatViewModel.
            val isFirstCreation = customFlowViewModel == null && savedInstanceState == null
            customFlowViewModel =
                ViewModelProvider(this, customFlowViewModelFactory!!)[GroupChatViewModel::class.java].apply {
                    if (isFirstCreation) clearChats()
                }

        }
        DrawableCompat.setTint(
            progressBar!!.indeterminateDrawable,
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)
        )
        styleFooter(view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gc_chat, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeLiveData()
    }

    private fun onSaleIqClicked() {
        ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).showSaleIqChat(requireActivity())
    }

    private fun observeLiveData() {
        // Both onActivityCreated and onStoragePermissionGranted call this. The identity check
        // keeps a second call from adding duplicate observers, while a new view lifecycle after
        // the view is recreated gets its own set.
        if (observedOwner === viewLifecycleOwner) return
        observedOwner = viewLifecycleOwner
        baseViewModel?.getStatusLiveData()?.observe(viewLifecycleOwner) {
            // An empty name leaves the current titles untouched.
            if(it.name.isNotEmpty()) {
                activity?.findViewById<TextView>(R.id.helpcenter_title)?.text = it.name
                activity?.actionBar?.title = it.name
            }
        }

        baseViewModel?.liveData?.observe(viewLifecycleOwner) {
            // Offers ClearChatAction, which clears the session and then the manager's app data,
            // and ClearAndFinishAction, which clears the session and closes the activity.
            if (it == ZDGCEndChat.DELETE) {
                ChatHelper.showEndChatDialog(requireContext(), ClearChatAction(this), ClearAndFinishAction(this))
            }
        }
        baseViewModel?.getTypingLiveData()?.observe(viewLifecycleOwner) {
            if (it == ZDGCSessionInfo.SESSION_EXPIRED) {
                // Clears the session with no follow-up, then tells the user with a short toast.
                ChatHelper.clearSessionData(
                    requireContext(),
                    if (isBotMode) botId else flowId,
                    EmptyClearCallback()
                )
                Toast.makeText(
                    context, ZDResourceUtil.renderLabel(
                        ZDResourceUtil.ZDResourceName.SESSION_EXPIRED
                    ), Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * Expects transfer_to_agent and powered_by_asap inside the given view.
     */
    fun styleFooter(view: View) {
        val transferToAgent = view.findViewById<ImageView>(R.id.transfer_to_agent)
        val poweredByAsap = view.findViewById<TextView>(R.id.powered_by_asap)

        poweredByAsap.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))
        val saleIqDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.agent_transfer)
        saleIqDrawable?.setTint(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        val inactiveSaleIq =
            ContextCompat.getDrawable(requireContext(), R.drawable.agent_transfer_inactive)
        inactiveSaleIq?.setTint(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.HINT))

        // Entries are matched in order: an enabled, unselected view shows the primary-tinted icon
        // and a disabled one shows the hint-tinted icon, while an enabled, selected view matches
        // neither entry.
        val sr = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_selected), saleIqDrawable)
            addState(intArrayOf(-android.R.attr.state_enabled), inactiveSaleIq)
        }

        transferToAgent.setImageDrawable(sr)

        // Without footer content the text keeps whatever visibility the layout gives it.
        if (!ZConfigUtil.getFooterContent().isNullOrEmpty()) {
            poweredByAsap.visibility = View.VISIBLE
            poweredByAsap.text = ZConfigUtil.getFooterContent()
        }
        // The transfer icon and its click handler appear only when SaleIq is enabled for the
        // current bot or flow.
        if (ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).isSaleIqEnabled) {
            transferToAgent.visibility = View.VISIBLE
            transferToAgent.setOnClickListener { onSaleIqClicked() }
        }
    }

    override fun onAction(chatAction: ZDChatAction) {
        when (chatAction) {
            is ZDChatAction.CustomFlowSubmit -> {
                // The ids are stored before selectFlowMode and setupDataStores run, so those calls
                // see the submitted flow; the action then goes on to the custom-flow view model.
                orgId = chatAction.orgId
                domain = chatAction.domain
                flowId = chatAction.flowId
                selectFlowMode()
                setupDataStores()
                customFlowViewModel?.sendChatAction(chatAction)
            }
            is ZDChatAction.UploadFile-> {
               // fetchMessage answers on an IO thread; the chooser is started from the main thread.
               baseViewModel?.fetchMessage(chatAction.messageId){
                   activity?.runOnUiThread { launchFileChooser(it, chatAction.acceptedType) }
               }
            }
            else -> {
                // Every other action goes to both view models, and one that is null is skipped.
                customFlowViewModel?.sendChatAction(chatAction)
                baseViewModel?.sendChatAction(chatAction)
            }
        }
    }

    override fun onDataFetch(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit) {
        when (chatQuery) {
            is ZDChatQuery.SalesIqConfig -> {
                // Answered here straight away from the SaleIq hook, without going through either
                // view model.
                callback.invoke(
                    ZDChatData.SalesIqEnabled(
                        chatQuery.sessionId,
                        chatQuery.messageId,
                        ZInternalUtil.getASAPHook(if (isBotMode) botId else flowId).isSaleIqEnabled
                    )
                )
            }
            else -> {
                // Other queries are passed, with the same callback, to each view model that
                // exists.
                customFlowViewModel?.queryChat(chatQuery, callback)
                baseViewModel?.queryChat(chatQuery, callback)
            }
        }
    }

    override fun onStoragePermissionGranted() {
        observeLiveData()
    }

    override fun getCustomHolder(
        parent: ViewGroup,
        viewType: Int,
        actionListeners: ZDChatActionsInterface
    ): RecyclerView.ViewHolder? {
        // Supplies no custom view holder for any view type.
        return null
    }

    override fun onFileSelected(attachmentUri: String, displayMessage: String) {

    }

}
