/*
 * Builds a ChatViewModel or a CarouselViewModel from the database and data store given to one of
 * two constructors. Any other requested class raises IllegalArgumentException.
 */
package com.zoho.desk.conversation.chat.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.desk.conversation.carousel.CarouselViewModel
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatDb

class ChatViewModelFactory2 : ViewModelProvider.Factory {

    /**
     * Leaves db null, so this form only serves CarouselViewModel, and asking it for ChatViewModel
     * fails on db!!.
     */
    constructor(dataStore: NewChatDataStoreInterface) {
        this.dataStore = dataStore
    }

    constructor(db: ZDChatDb, dataStore: NewChatDataStoreInterface) {
        this.db = db
        this.dataStore = dataStore
    }

    var db: ZDChatDb? = null
    var dataStore: NewChatDataStoreInterface? = null

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            // The unchecked cast holds because this branch is chosen by the assignability check.
            return ChatViewModel(db!!.chatDao(), dataStore!!) as T
        }else if(modelClass.isAssignableFrom(CarouselViewModel::class.java)){
            return CarouselViewModel(dataStore!!) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
