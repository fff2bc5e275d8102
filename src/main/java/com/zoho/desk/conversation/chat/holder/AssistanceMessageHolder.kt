/*
 * Shows an assistance bubble with the message's HTML text and a button whose labels depend on a
 * config lookup. The constructor fixes colors and shape once. bindContent paints the left-bubble
 * background and calls bindChat. bindChat asks the action listener for the SalesIQ setting of this
 * session and message and fills the labels in the reply callback. It then sets the text from the
 * "message" field and wires the button to send a MoreAssistance action.
 */
package com.zoho.desk.conversation.chat.holder

import android.text.Html
import android.view.View
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.chat.util.BubbleUtil
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.gc.gc_base.ZDThemeUtil

import org.json.JSONObject

internal class AssistanceMessageHolder(
    view: View,
    actionListener: ZDChatActionsInterface
) : ChatMessageHolder(view, actionListener) {

    private val messageText: TextView = itemView.findViewById(R.id.text)
    private val hintText: TextView = itemView.findViewById(R.id.hint)
    private val submitButton: MaterialButton = itemView.findViewById(R.id.submit_ticket)
    init {
        // A null rippleColor removes the press ripple, and cornerRadius is taken in pixels.
        submitButton.rippleColor = null
        submitButton.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
        submitButton.cornerRadius = 15
        submitButton.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        messageText.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        hintText.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
    }
    override fun bindContent() {
        BubbleUtil.applyBubbleBackground(messageModel, container, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR))
        bindChat(messageModel)
    }

    fun bindChat(messageModel: NewChatModel) {
        val message = messageModel.message.chat
        val messageContent = JSONObject(message.typeObject)
        // Labels are set only inside the callback, so if the reply comes later, the button and
        // hint keep their earlier text until then.
        actionListener.onDataFetch(ZDChatQuery.SalesIqConfig(message.sessionId, message.messageId)) {
            when(it){
                is ZDChatData.SalesIqEnabled ->{
                    // Enabled gives the chat-with-agent and ask-agent labels, while disabled or
                    // any other reply type falls back to the ticket labels.
                    if(it.isEnabled) {
                        submitButton.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.CHAT_WITH_AGENT)
                        hintText.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.ASK_AGENT)
                    } else {
                        submitButton.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUBMIT_TICKET)
                        hintText.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUBMIT_AS_TICKET)
                    }
                }
                else -> {
                    submitButton.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUBMIT_TICKET)
                    hintText.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUBMIT_AS_TICKET)
                }
            }
        }
        // Without a "message" key the text is left empty.
        if(messageContent.has("message")) {
            // Flag 0 is the legacy HTML mode, and trim drops the leading and trailing whitespace
            // that block tags such as paragraphs leave behind.
            val description = Html.fromHtml(messageContent.getString("message"),0)
            messageText.text = description.trim()
        } else {
            messageText.text = ""
        }
        submitButton.setOnClickListener {
            // Reads the holder's messageModel property at click time rather than the bindChat
            // argument, and passes an empty string as the third argument.
            actionListener.onAction(ZDChatAction.MoreAssistance(this.messageModel.message.chat.sessionId, this.messageModel.message.chat.messageId, ""))
        }
    }

    override fun updateLayouts() {}
}
