/*
 * Public entry point for the GC chat: it toggles logging, stores and clears per-bot session
 * variables, and launches bot, flow or custom-flow chats. Each launch first marks the bot or flow
 * id as GC in ZInternalUtil.serviceMap and sets the global service type, then hands off to
 * ChatHelper. showFlows also fills ZFlowDetails, whose isCustomFlowLoaded flag makes
 * GCChatFragment create its custom-flow view model.
 */
package com.zoho.gc

import android.app.Activity
import android.content.Context
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZFlow
import com.zoho.gc.gc_base.ZFlowDetails
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.gc.util.BotSessionManager
import com.zoho.im.chat.util.ChatHelper
import kotlin.jvm.JvmStatic

object ZohoGC {
    @JvmField
    var userId = ""

    @JvmStatic
    fun enableLog(status: Boolean){
        Logger.isLogsEnabled = status
    }

    @JvmStatic
    fun setSessionVariables(botId : String, sessionVariables: ArrayList<HashMap<String, Any>>) {
        BotSessionManager.putSessionVariables(botId,sessionVariables)
    }


    @JvmStatic
    fun clearData(context: Context, botId : String, clearCallback: ZDChatCallback.ZDClearDataCallback) {
        // The wrapper forwards success and failure to the caller's callback unchanged.
        ChatHelper.clearBotData(context,botId, object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() {
                clearCallback.onSuccess()

            }

            override fun onFailed(exception: Exception) {
                clearCallback.onFailed(exception)
            }

        })
        // Session variables are dropped right after the clear is started, without waiting for its
        // callback or its outcome.
        BotSessionManager.removeSessionVariables(botId)
    }

    @JvmStatic
    fun showFlows(activity: Activity,
                  welcomeMessage: String,
                  flows: List<ZFlow>,
                  botName: String = ""
                  ) {

        // With an empty list serviceType is not set here, though the flow details below are still
        // stored and the chat is restarted.
        flows.forEach {
            ZInternalUtil.serviceType=ZInternalUtil.ZDServiceType.GC
            ZInternalUtil.serviceMap[it.flowId] = ZInternalUtil.ZDServiceType.GC
        }
        // This flag makes the next GCChatFragment view hide its loader and build a
        // GroupChatViewModel.
        ZFlowDetails.isCustomFlowLoaded = true
        ZFlowDetails.flows = flows
        ZFlowDetails.welcomeMessage = welcomeMessage
        ZFlowDetails.botName = botName
        ChatHelper.restartChat(activity)
    }

    @JvmStatic
    fun show(activity: Activity, orgId: String, botId: String, domain : String) {
        ZInternalUtil.serviceType=ZInternalUtil.ZDServiceType.GC
        ZInternalUtil.serviceMap[botId] = ZInternalUtil.ZDServiceType.GC
        ChatHelper.launchBotChat(activity,orgId,botId,domain)
    }

    @JvmStatic
    fun showFlow(activity: Activity, orgId: String, flowId: String, domain: String) {
        ZInternalUtil.serviceType=ZInternalUtil.ZDServiceType.GC
        ZInternalUtil.serviceMap[flowId]= ZInternalUtil.ZDServiceType.GC
        ChatHelper.launchFlowChat(activity,orgId,flowId,domain)
    }

    @JvmStatic
    fun updateSessionVariables(
        context: Context,
        orgId: String,
        botId : String,
        domain: String,
        sessionVariables: ArrayList<HashMap<String, Any>>,
    ) {
        BotSessionManager.saveSessionVariables(context,orgId,botId,domain,sessionVariables)

    }
}
