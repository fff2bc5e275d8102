/*
 * Binds a plain text bubble. It reads the chat's typeObject JSON and, for TEXT or TICKET chats,
 * shows the "message" field with the left-bubble background on the text view. It also makes links
 * in the text tappable, and updateLayouts reapplies that same background.
 */
package com.zoho.desk.conversation.chat.holder

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.chat.util.ZDUtil
import com.zoho.gc.gc_base.ZDThemeUtil

import org.json.JSONObject

internal class TextMessageHolder(
    view: View,
    actionListener: ZDChatActionsInterface
) : ChatMessageHolder(view, actionListener) {

    private val messageText: TextView = itemView.findViewById(R.id.text)

    override fun bindContent() {
        // When the container holds more than one child, its first child is removed, and the
        // container's own background is cleared so the bubble is drawn on messageText alone.
        if(container.childCount > 1) container.removeViewAt(0)
        container.background = null
        val messageModel = messageModel
        val message = messageModel.message.chat
        val messageContent = JSONObject(message.typeObject)
        // For other types, or without a "message" key, the view keeps its previous text and color.
        if ((message.type == "TEXT" || message.type == "TICKET") && messageContent.has("message")) {
            messageText.text = messageContent.getString("message")
            messageText.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            BubbleUtil.applyBubbleBackground(messageModel, messageText, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR))
        }
        messageText.transformationMethod = ZDUtil.LinkifyTransformation()
        messageText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun updateLayouts() {
        BubbleUtil.applyBubbleBackground(messageModel, messageText, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR))
    }
}
