package com.zoho.desk.conversation.chat.util

import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.Layout

/**
 * Handles user input submit actions.
 */
object UserInputActions {

    /**
     * Dispatch user input action
     * @param actionListener The action listener to receive dispatched actions
     * @param messageModel The message model containing session information
     * @param layoutDetail The layout detail with layout ID
     * @param value The user input value to submit
     */
    @JvmStatic
    fun dispatchUserInput(
        actionListener: ZDChatActionsInterface,
        messageModel: NewChatModel,
        layoutDetail: Layout,
        value: String
    ) {
        // Sends the session and message ids, the layout id and the raw value. The value is not
        // checked or trimmed here.
        actionListener.onAction(
            ZDChatAction.UserInput(
                messageModel.message.chat.sessionId,
                messageModel.message.chat.messageId,
                layoutDetail.id,
                value
            )
        )
    }
}
