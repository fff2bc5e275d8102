package com.zoho.desk.asap.livechat

import android.app.Activity
import android.content.Context
import com.zoho.asap.LiveChat
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil
import com.zoho.desk.asap.common.utils.DeskCommonUtil
import com.zoho.desk.asap.livechat.util.AsapHookManager
import com.zoho.desk.asap.livechat.util.DeskChatInterfaceImpl

/* Stand-in for the help-desk portal SDK's live-chat module (not the real SDK): it joins the chats
   (group chat, business messaging, answer bot; LiveChat) to the portal on the portal's chat
   settings (ZohoDeskPrefUtil: the bots, their org and server, kept at sign-in). */
object ZDPortalLiveChat {

    /**
     * Starts the module on the portal's chat settings (the portal SDK calls it at initDesk and at
     * sign-in): the portal's contracts, the chats' theme and footer, for each bot the portal has its
     * hook (articles and tickets of the portal) and its token hook (the portal user's token), and
     * the chat cards of the portal's home (DeskChatInterfaceImpl). Without bots it does nothing.
     */
    @JvmStatic
    fun init(context: Context) {
        val prefs = ZohoDeskPrefUtil.getInstance(context)
        val bots = listOfNotNull(prefs.gcWidgetId, prefs.getzBMBotId(), prefs.answerBotBotId).filter { it.isNotEmpty() }
        if (bots.isEmpty()) return
        val app = context.applicationContext
        AsapHookManager.registrar.registerContracts(app)
        AsapHookManager.registrar.applyTheme()
        bots.forEach {
            AsapHookManager.registrar.configureAsapHook(false, it, app)
            AsapHookManager.registrar.configureTokenHook(it, app)
        }
        DeskCommonUtil.getInstance().deskChatInterface = DeskChatInterfaceImpl()
    }

    /** Opens the group chat of the portal's bot; no bot kept: nothing. */
    @JvmStatic
    fun showGC(activity: Activity) {
        val prefs = ZohoDeskPrefUtil.getInstance(activity)
        LiveChat.showGC(activity, prefs.chatOrgId ?: return, prefs.gcWidgetId ?: return, prefs.chatDomain ?: return)
    }

    /** Opens business messaging with the portal's bot; no bot kept: nothing. */
    @JvmStatic
    fun showBusinessMessenger(activity: Activity) {
        val prefs = ZohoDeskPrefUtil.getInstance(activity)
        LiveChat.showBusinessMessaging(activity, prefs.chatOrgId ?: return, prefs.getzBMBotId() ?: return, prefs.chatDomain ?: return)
    }

    /** Opens the portal's answer bot; no bot kept: nothing. */
    @JvmStatic
    fun showAnswerBot(activity: Activity) {
        val prefs = ZohoDeskPrefUtil.getInstance(activity)
        LiveChat.showAnswerBot(activity, prefs.chatOrgId ?: return, prefs.answerBotBotId ?: return, prefs.chatDomain ?: return)
    }
}
