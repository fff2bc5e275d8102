package com.zoho.desk.conversation.chat.interfaces

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery

/** Stand-in: what the message views report to the chat screen, and what they ask of it. */
interface ZDChatActionsInterface {
    fun onAction(chatAction: ZDChatAction)
    fun onDataFetch(chatQuery: ZDChatQuery, callback: (ZDChatData) -> Unit)
    fun getCustomHolder(parent: ViewGroup, viewType: Int, actionListeners: ZDChatActionsInterface): RecyclerView.ViewHolder?
}
