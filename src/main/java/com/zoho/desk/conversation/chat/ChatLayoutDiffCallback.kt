/*
 * Diffs the layout options of one chat message, pairing old and new entries by id. The content
 * check also reads the parent message's clickable flag and chat status. Because of this, a change
 * in either of those marks every paired layout as changed, even when the layout itself is
 * identical. The payload only signals that an item changed, through a single "itemModified" flag.
 */
package com.zoho.desk.conversation.chat

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import java.util.ArrayList

class ChatLayoutDiffCallback(
    val oldMessage: NewChatModel,
    val newMessage: NewChatModel,
    val oldChatLayouts: List<ChatLayout>,
    val newChatLayouts: List<ChatLayout>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldChatLayouts.size

    override fun getNewListSize(): Int = newChatLayouts.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Two entries are the same item only when their id values are equal, whatever their
        // position.
        return oldChatLayouts[oldItemPosition].id == newChatLayouts[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldLayout = oldChatLayouts[oldItemPosition]
        val newLayout = newChatLayouts[newItemPosition]

        // Compare all relevant fields
        return oldLayout.isSelected == newLayout.isSelected &&
               oldLayout.messageId == newLayout.messageId &&
               oldLayout.value == newLayout.value &&
               oldMessage.isClickable == newMessage.isClickable &&
               oldMessage.message.chat.status == newMessage.message.chat.status
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldLayout = oldChatLayouts[oldItemPosition]
        val newLayout = newChatLayouts[newItemPosition]
        
        val bundle = Bundle()
        
        // Check what fields have changed
        if (oldLayout.isSelected != newLayout.isSelected) {
            // All four checks write the same key, so the bundle holds at most one entry.
            bundle.putBoolean("itemModified", true)
        }
        if (oldLayout.value != newLayout.value) {
            bundle.putBoolean("itemModified", true)
        }
        if (oldMessage.isClickable != newMessage.isClickable) {
            bundle.putBoolean("itemModified", true)
        }
        if (oldMessage.message.chat.status != newMessage.message.chat.status) {
            bundle.putBoolean("itemModified", true)
        }
        
        // messageId is compared in areContentsTheSame but not here, so a change in messageId alone
        // gives null and a full rebind.
        if (bundle.size() == 0) return null
        
        return bundle
    }
}
