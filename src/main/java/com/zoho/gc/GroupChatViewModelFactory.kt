/*
 * ViewModelProvider.Factory that keeps the two dispatchers and the data store, then builds a new
 * GroupChatViewModel from them on each create call.
 */
package com.zoho.gc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher

class GroupChatViewModelFactory(ioDispatcher: CoroutineDispatcher, mainDispatcher: MainCoroutineDispatcher, newChatDataStore: NewChatDataStoreInterface): ViewModelProvider.Factory {
    val ioDispatcher: CoroutineContext
    val mainDispatcher: CoroutineContext
    val newChatDataStore: NewChatDataStoreInterface

    init {
        this.ioDispatcher = ioDispatcher
        this.mainDispatcher = mainDispatcher
        this.newChatDataStore = newChatDataStore
    }
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Rejects any class that is neither GroupChatViewModel nor one of its supertypes, which
        // keeps the unchecked cast below valid.
        if(!modelClass.isAssignableFrom(GroupChatViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return GroupChatViewModel(ioDispatcher, mainDispatcher, newChatDataStore) as T
    }
}
