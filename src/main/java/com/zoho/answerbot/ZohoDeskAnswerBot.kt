/*
 * Public entry point for the answer bot. show marks the service as ZIA, both globally and for the
 * bot id, then launches the chat. clearData forwards bot clearing to ChatHelper and relays the
 * result. enableLog toggles the shared logging flag.
 */
package com.zoho.answerbot

import android.app.Activity
import android.content.Context
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZDChatCallback
import com.zoho.gc.gc_base.ZInternalUtil
import com.zoho.im.chat.util.ChatHelper
import kotlin.jvm.JvmStatic

object ZohoDeskAnswerBot {

    @JvmField
    var userId: String = ""
    /**
     * Opens the answer bot chat for the given org, bot and domain.
     */
    @JvmStatic
    fun show(
        activity: Activity,
        orgId: String,
        botId: String,
        domain: String
    ) {
        // Set before launchBotChat so the type is already in place when the chat starts.
        ZInternalUtil.serviceType =
            ZInternalUtil.ZDServiceType.ZIA
        // Keyed by botId; a repeat call for the same bot overwrites the entry.
        ZInternalUtil.serviceMap[botId] = ZInternalUtil.ZDServiceType.ZIA
        ChatHelper.launchBotChat(activity, orgId, botId, domain)
    }

    @JvmStatic
    fun clearData(context: Context, botId: String, clearCallback: ZDChatCallback.ZDClearDataCallback) {
        // The wrapper passes onSuccess and onFailed through unchanged, including the exception.
        ChatHelper.clearBotAndNotify(context, botId, object : ZDChatCallback.ZDClearDataCallback {
            override fun onSuccess() {
                clearCallback.onSuccess()
            }

            override fun onFailed(exception: Exception) {
                clearCallback.onFailed(exception)
            }
        })
    }

    @JvmStatic
    fun enableLog(shouldEnable: Boolean) {
        // Sets a flag on the shared Logger.
        Logger.isLogsEnabled = shouldEnable
    }
}
