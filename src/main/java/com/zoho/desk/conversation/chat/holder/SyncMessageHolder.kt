/*
 * Shows a tappable row with how many older messages can be synced. A tap sends a SyncMessage
 * action with the session, message id and chat index to the action listener.
 */
package com.zoho.desk.conversation.chat.holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.NewChatModel
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.interfaces.ZDChatActionsInterface
import com.zoho.gc.gc_base.ZDThemeUtil

internal class SyncMessageHolder(
    view: View,
    var actionListener: ZDChatActionsInterface
) : RecyclerView.ViewHolder(view) {

    private val syncView: TextView = itemView.findViewById(R.id.sync_view)

    fun bind(messageModel: NewChatModel.SyncMessage) {
        itemView.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.LEFT_BUBBLE_COLOR))
        // A syncCount of 3 shows "3 More Conversation".
        syncView.text = "${messageModel.syncCount} More Conversation"
        syncView.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        // The chat index must be non-null when the row is tapped, since both uses force-unwrap it
        // and would throw otherwise.
        itemView.setOnClickListener {
            hashMapOf("fromIndex" to messageModel.message.chat.index!!)
            actionListener.onAction(
                ZDChatAction.SyncMessage(
                    messageModel.message.chat.sessionId,
                    messageModel.message.chat.messageId,
                    messageModel.message.chat.index!!
                )
            )
        }
    }
}
