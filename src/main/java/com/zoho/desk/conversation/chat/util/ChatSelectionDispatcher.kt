package com.zoho.desk.conversation.chat.util

import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import org.json.JSONObject

/**
 * Handles chat selection actions.
 */
object ChatSelectionDispatcher {

    /**
     * Dispatch button selection action to chat handler
     * @param actionListener The action listener to receive dispatched actions
     * @param messageModel The message model containing chat information
     * @param layoutDetail The layout detail with action information
     * @param chatLayout The chat layout with selection state
     */
    @JvmStatic
    fun dispatchSelection(
        actionListener: ZDChatActionsInterface,
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout
    ) {
        // A session id of "CUSTOM_FLOW" marks a custom-flow message. Its selection carries the
        // flow id from the layout content instead of the chat's session, message and layout ids.
        val chatAction = if (messageModel.message.chat.sessionId == "CUSTOM_FLOW") {
            // getString throws JSONException if the content is not JSON or has no "flowId", and
            // then nothing is dispatched.
            val flowId = JSONObject(layoutDetail.content).getString("flowId")
            // Custom flows send fixed session and message ids
            ZDChatAction.CustomFlowSelection(
                "sessionId",
                "1",
                flowId,
                chatLayout.isSelected
            )
        } else {
            ZDChatAction.ButtonSelection(
                messageModel.message.chat.sessionId,
                messageModel.message.chat.messageId,
                layoutDetail.id,
                chatLayout.isSelected
            )
        }

        actionListener.onAction(chatAction)
    }
}
