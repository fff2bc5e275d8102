/*
 * Builds ChatDetailViewModel instances with the given data store for a ViewModelProvider; a
 * request for any class not assignable from ChatDetailViewModel throws IllegalArgumentException.
 */
package com.zoho.desk.conversation.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface

class ChatDetailViewModelFactory(private val dataStore: NewChatDataStoreInterface) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked because T is erased at runtime, and this assignability check is
        // what makes it hold.
        if (modelClass.isAssignableFrom(ChatDetailViewModel::class.java)) {
            // Suppress unchecked cast warning
            @Suppress("UNCHECKED_CAST")
            return ChatDetailViewModel(dataStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
