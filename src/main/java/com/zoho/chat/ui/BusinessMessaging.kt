/*
 * Sets up and tears down business messaging bot chats through shared singletons. show records the
 * ASAP service type, both globally and for the bot id, before launching the chat. Session
 * variables are stored in SessionVariableCache, keyed by bot id. clearData clears the bot through
 * ChatHelper and then drops that bot's cached variables.
 */
package com.zoho.chat.ui

import android.app.Activity
import android.content.Context
import com.zoho.bm.util.SessionVariableCache
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.util.ChatHelper

object BusinessMessaging {
    @JvmField
    var userId = ""


    @JvmStatic
    fun setSessionVariables(botId: String, sessionVariables: ArrayList<HashMap<String, Any>>) {
        SessionVariableCache.setSessionVariables(botId, sessionVariables)
    }

    @JvmStatic
    fun show(
        activity: Activity, orgId: String, botId: String, domain: String
    ) {
        ZInternalUtil.serviceType = ZInternalUtil.ZDServiceType.ASAP
        // Set before launchBotChat so the bot id already maps to ASAP when the chat starts.
        ZInternalUtil.serviceMap[botId] = ZInternalUtil.ZDServiceType.ASAP
        ChatHelper.launchBotChat(activity, orgId, botId, domain)
    }

    @JvmStatic
    fun enableLog(enabled: Boolean) {
        Logger.isLogsEnabled = enabled
    }


    @JvmStatic
    fun updateSessionVariables(
        context: Context,
        orgId: String,
        botId: String,
        domain: String,
        sessionVariables: ArrayList<HashMap<String, Any>>
    ) {
        SessionVariableCache.initialize(context, orgId, botId, domain, sessionVariables)
    }


    @JvmStatic
    fun clearData(context: Context, botId: String, clearCallback: ZDChatCallback.ZDClearDataCallback) {

        ChatHelper.clearBotAndNotify(context, botId, object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() {
                clearCallback.onSuccess()
            }

            override fun onFailed(exception: Exception) {
                clearCallback.onFailed(exception)
            }
        })

        // Runs once clearBotAndNotify returns, whichever callback fires.
        SessionVariableCache.clearSessionVariables(botId = botId)
    }
}
