/*
 * Feeds DiffUtil with a chat list stored as two JSON arrays, where the array lengths give the list
 * sizes and one ChatLayout selection flag decides content changes. The flag belongs to the whole
 * layout, not to an item, so either every position compares equal or every position is reported
 * changed with an itemModified payload.
 */
package com.zoho.desk.conversation.chat

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.zoho.desk.conversation.pojo.ChatLayout
import org.json.JSONArray

class ChatDiffCallback(
    private val oldList: JSONArray,
    private val newList: JSONArray,
    private val oldLayout: ChatLayout,
    private val newLayout: ChatLayout
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.length()
    }

    override fun getNewListSize(): Int {
        return newList.length()
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return true
    }

    // Items differ only when the layout's selection state has changed
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return this.oldLayout.isSelected == this.newLayout.isSelected
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val diffBundle = Bundle()
        if (this.oldLayout.isSelected != this.newLayout.isSelected) {
            diffBundle.putBoolean("itemModified", true)
        }
        // A null payload means there is no partial change to bind.
        if (diffBundle.size() == 0) {
            return null
        }
        return diffBundle
    }
}
