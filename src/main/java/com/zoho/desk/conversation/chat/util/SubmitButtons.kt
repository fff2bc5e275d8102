package com.zoho.desk.conversation.chat.util

import android.view.View
import android.widget.Button
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.desk.conversation.pojo.ChatLayout
import com.zoho.desk.conversation.pojo.Layout
import com.zoho.desk.conversation.util.LayoutSelectionCounter
import com.zoho.desk.conversation.util.ZDResourceUtil
import org.json.JSONObject

/**
 * Handles multi-layout submit button logic.
 */
object SubmitButtons {

    /**
     * Handle submit button click
     * @param submitButton The submit button view
     * @param messageModel The message model
     * @param actionListener The action listener
     * @param view The clicked view
     */
    @JvmStatic
    fun onSubmitClick(
        submitButton: Button,
        messageModel: NewChatModel,
        actionListener: ZDChatActionsInterface,
        view: View
    ) {
        // Disabled at once so a second tap cannot dispatch again. bindSubmitButton sets it again
        // from messageModel.isClickable.
        submitButton.isClickable = false
        // A custom flow reads orgId, flowId and domain from the content of the first selected
        // layout.
        val chatAction = if (messageModel.message.chat.sessionId == "CUSTOM_FLOW") {
            val obj = messageModel.message.combineLayout()
                .firstOrNull { it.second.isSelected }?.first?.content?.let { JSONObject(it) }
            obj?.let {
                val orgId = it.getString("orgId")
                val flowId = it.getString("flowId")
                val domain = it.getString("domain")
                // Custom flows send fixed session and message ids
                ZDChatAction.CustomFlowSubmit(
                    "sessionId",
                    "1",
                    flowId,
                    orgId,
                    domain
                )
            }
        } else {
            ZDChatAction.SubmitAction(
                messageModel.message.chat.sessionId,
                messageModel.message.chat.messageId
            )
        }
        if (chatAction != null) {
            actionListener.onAction(chatAction)
        }
    }

    /**
     * Bind submit button to view
     * @param submitView The submit button view
     * @param messageModel The message model
     * @param layouts List of layouts
     * @param chatLayouts List of chat layouts
     * @param actionListener The action listener
     */
    @JvmStatic
    fun bindSubmitButton(
        submitView: Button,
        messageModel: NewChatModel,
        layouts: List<Layout>,
        chatLayouts: List<ChatLayout>,
        actionListener: ZDChatActionsInterface
    ) {
        // With a count of 2 the text is the submit label followed by " (2)". With 0 only the label
        // shows.
        val selectableLayoutCount = LayoutSelectionCounter.countSelectableLayouts(layouts, chatLayouts)
        submitView.text = if (selectableLayoutCount > 0) {
            "${ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUBMIT)} ($selectableLayoutCount)"
        } else {
            ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SUBMIT)
        }

        submitView.isClickable = messageModel.isClickable
        // Hidden once the message is no longer clickable or has been skipped.
        submitView.visibility = if (messageModel.isClickable && !ZDSkipUtil.isSkipped(messageModel)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Selected only when the message is not skipped and no longer clickable.
        submitView.isSelected = !ZDSkipUtil.isSkipped(messageModel) && messageModel.isClickable.not()

        // The listener is replaced on every bind, so a reused button always acts on the current
        // model.
        submitView.setOnClickListener {
            onSubmitClick(submitView, messageModel, actionListener, it)
        }
    }
}
