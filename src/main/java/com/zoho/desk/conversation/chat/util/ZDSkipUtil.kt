/*
 * Reads whether a message was skipped from the GC_SKIPPED entry of its chat meta JSON, and binds a
 * skip button to that state. skipButton shows the skipped label and accent fill when the message
 * is skipped. On an allowed tap, it sends a SkipMessage action with the chat's session and message
 * ids through onSkipped.
 */
package com.zoho.desk.conversation.chat.util

import android.graphics.Color
import android.view.View
import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.ZDThemeUtil
import org.json.JSONArray
import org.json.JSONObject

internal class ZDSkipUtil {
    companion object {
        /**
         * The JvmName values keep these two from clashing with the extension functions below,
         * which compile to the same parameter types on the JVM.
         */
        @JvmName("isSkippedModel") fun isSkipped(model: NewChatModel): Boolean = model.isSkipped()
        @JvmName("isSkippedMessage") fun isSkipped(message: Message): Boolean = message.isSkipped()

        fun NewChatModel.isSkipped(): Boolean {
            return message.isSkipped()
        }

        /**
         * Meta is a JSON array of name/value objects, and the first object named GC_SKIPPED
         * decides; its value counts as true only if it reads "true" in any letter case. Empty
         * meta, no such entry, or an entry lacking name or value gives false.
         */
        fun Message.isSkipped(): Boolean {
            val str = chat.meta
            if (str.isEmpty()) return false
            val jsonArray = JSONArray(str)
            try {
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    if(jsonObject.get("name").toString() == "GC_SKIPPED") {
                        return  jsonObject.get("value").toString().toBoolean()
                    }
                }
            }catch (e: Exception) {

            }
            return false
        }

        fun onSkipped(actionListener: ZDChatActionsInterface, messageModel: NewChatModel) {
            actionListener.onAction(ZDChatAction.SkipMessage(messageModel.message.chat.sessionId, messageModel.message.chat.messageId))
        }

        fun skipButton(skipView: MaterialButton, messageModel: NewChatModel, layoutDetail: Layout, actionListener: ZDChatActionsInterface) {
            val jsonObject = JSONObject(layoutDetail.content)
            val skipped = messageModel.isSkipped()
            skipView.text = jsonObject.getString(if (skipped) "value" else  "text")
            skipView.visibility = if (skipped || messageModel.isClickable) View.VISIBLE else View.GONE
            skipView.isSelected = skipped
            skipView.setBackgroundColor(if (skipped) ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT) else Color.TRANSPARENT)
            skipView.setTextColor(ZDThemeUtil.getColor(if (skipped) ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY else ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            skipView.rippleColor = null
            skipView.strokeColor = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            skipView.setOnClickListener {
                // The skipped flag is fixed at bind time. Clearing isClickable stops a second tap
                // from sending another SkipMessage until the next bind sets a new listener.
                if (messageModel.isClickable && !skipped) {
                    skipView.isClickable = false
                    onSkipped(actionListener, messageModel)
                }
            }

        }
    }
}
