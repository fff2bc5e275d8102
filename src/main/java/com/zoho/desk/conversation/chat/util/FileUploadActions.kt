package com.zoho.desk.conversation.chat.util

import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout

/**
 * Handles file upload and stop-upload events.
 */
object FileUploadActions {

    /**
     * Dispatch file upload action
     * @param actionListener The action listener to receive dispatched actions
     * @param messageModel The message model containing session and message information
     * @param layoutDetail The layout detail
     * @param chatLayout The chat layout
     * @param action The event type: "onFileUpload", "onFileDeleted"
     * @param acceptedType The accepted file type for uploads
     */
    @JvmStatic
    fun dispatchFileAction(
        actionListener: ZDChatActionsInterface,
        messageModel: NewChatModel,
        layoutDetail: Layout,
        chatLayout: ChatLayout,
        action: String,
        acceptedType: String
    ) {
        // Only these two event names dispatch. Any other string sends nothing.
        val chatAction = when (action) {
            "onFileUpload" -> {
                // acceptedType is passed on unchanged with the session and message ids.
                ZDChatAction.UploadFile(
                    messageModel.message.chat.sessionId,
                    messageModel.message.chat.messageId,
                    acceptedType
                )
            }
            "onFileDeleted" -> {
                // StopUpload carries only the session and message ids, with no layout or file
                // identifier.
                ZDChatAction.StopUpload(
                    messageModel.message.chat.sessionId,
                    messageModel.message.chat.messageId
                )
            }
            else -> null
        }

        if (chatAction != null) {
            actionListener.onAction(chatAction)
        }
    }
}
