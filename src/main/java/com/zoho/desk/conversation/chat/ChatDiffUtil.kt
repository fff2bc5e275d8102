/*
 * Diffs chat rows for a RecyclerView adapter, treating two rows as the same item when their chat's
 * localIndex matches. One shared ChatItemCallback instance is exposed through diffCallback.
 * areContentsTheSame compares chat fields, row flags, the actor name and the layout options
 * (through hasSameLayouts). When it reports a change for the same item, getChangePayload puts only
 * the changed values into a Bundle under fixed string keys, or returns null to ask for a full
 * rebind.
 */
package com.zoho.desk.conversation.chat

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil

object ChatDiffUtil {

    /**
     * The callback holds no state, so one instance can serve every adapter that uses it.
     */
    val diffCallback = ChatItemCallback()

    class ChatItemCallback : DiffUtil.ItemCallback<NewChatModel>() {
        override fun areItemsTheSame(oldItem: NewChatModel, newItem: NewChatModel): Boolean {
            // localIndex alone decides identity, so rows whose other fields all differ still count
            // as one item, and the rest is left to areContentsTheSame.
            return oldItem.message.chat.localIndex == newItem.message.chat.localIndex
        }

        override fun areContentsTheSame(oldItem: NewChatModel, newItem: NewChatModel): Boolean {
            val oldMessage = oldItem.message
            val newMessage = newItem.message

            // Some fields checked here have no payload key: createdTime, the actor name,
            // isCanShowActor and isCanShowDate. If only these differ, the payload bundle stays
            // empty and becomes null, which means a full rebind.
            return oldMessage.chat.status == newMessage.chat.status &&
                    oldMessage.chat.createdTime == newMessage.chat.createdTime &&
                    oldMessage.chat.message == newMessage.chat.message &&
                    oldMessage.chat.typeObject == newMessage.chat.typeObject &&
                    oldMessage.chat.meta == newMessage.chat.meta &&
                    oldItem.isClickable == newItem.isClickable &&
                    hasSameLayouts(oldItem, newItem) &&
                    oldMessage.actor?.name == newMessage.actor?.name &&
                    oldItem.isCanShowActor == newItem.isCanShowActor &&
                    oldItem.isCanShowDate == newItem.isCanShowDate &&
                    oldItem.isTop == newItem.isTop &&
                    oldItem.isBottom == newItem.isBottom
        }

        // DiffUtil calls this only for pairs where areItemsTheSame is true and areContentsTheSame
        // is false.
        override fun getChangePayload(oldItem: NewChatModel, newItem: NewChatModel): Any? {
            val oldChat = oldItem.message.chat
            val newChat = newItem.message.chat
            oldItem.message.layouts
            newItem.message.layouts
            val oldMessage = oldItem.message
            val newMessage = newItem.message
            
            val bundle = Bundle()
            
            // Check what fields have changed
            if (oldItem.isClickable != newItem.isClickable) {
                bundle.putBoolean("isClickable", newItem.isClickable)
            }
            if (oldChat.meta != newChat.meta) {
                bundle.putString("meta", newChat.meta)
            }
            // Check for chat layout changes
            val oldChatLayouts = oldMessage.chatLayouts
            val newChatLayouts = newMessage.chatLayouts
            var layoutsChanged = false
            // Layouts are compared position by position, and only when both lists are the same
            // length; a length change gives a null payload and a full rebind.
            if (oldChatLayouts.size == newChatLayouts.size) {
                for (i in oldChatLayouts.indices) {
                    // The scan stops at the first difference, so "itemSelection" says that some
                    // layout changed but not which one.
                    if (oldChatLayouts[i].isSelected != newChatLayouts[i].isSelected || oldChatLayouts[i].value != newChatLayouts[i].value) {
                        layoutsChanged = true
                        break
                    }
                }
            } else {
                return null
            }
            if (layoutsChanged) {
                bundle.putBoolean("itemSelection", true)
            }
            if (oldChat.message != newChat.message) {
                bundle.putString("message", newChat.message)
            }
            if (oldItem.isTop != newItem.isTop) {
                bundle.putBoolean("isTop", newItem.isTop)
            }
            if (oldItem.isBottom != newItem.isBottom) {
                bundle.putBoolean("isBottom", newItem.isBottom)
            }
            if (oldChat.status != newChat.status) {
                // The status is stored under the key "errorStatus", not "status", so the binding
                // code must read that key.
                bundle.putString("errorStatus", newChat.status)
            }
            if (oldChat.typeObject != newChat.typeObject) {
                bundle.putString("typeObject", newChat.typeObject)
            }
            // A null result makes RecyclerView rebind the whole row instead of applying a partial
            // update.
            return if (bundle.size() == 0) {
                null
            } else bundle
        }

        // Layouts are compared by position, so a reordered list counts as changed. For example,
        // old [A selected, B] against new [A, B selected] differs at index 1 and returns false.
        fun hasSameLayouts(oldItem: NewChatModel, newItem: NewChatModel): Boolean {
            val oldLayouts = oldItem.message.chatLayouts
            val newLayouts = newItem.message.chatLayouts
            
            // Missing layouts on either side are treated as unchanged
            if (oldLayouts == null || newLayouts == null) {
                return true
            }
            
            // A length change on its own is enough to report a difference without checking any
            // element.
            if (oldLayouts.size != newLayouts.size) return false
            
            for (i in oldLayouts.indices) {
                if (oldLayouts[i].isSelected != newLayouts[i].isSelected ||
                    oldLayouts[i].value != newLayouts[i].value) {
                    return false
                }
            }
            return true
        }
    }
}
