/*
 * Builds CarouselViewModel or MapViewModel, both backed by the same data store passed in, and
 * throws IllegalArgumentException for any other class. isAssignableFrom matches when the requested
 * class is the view model's own class or one of its supertypes.
 */
package com.zoho.desk.conversation.chat.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.desk.conversation.carousel.CarouselViewModel
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.map.MapViewModel

class ChatViewModelFactory(
    private val dataStore: NewChatDataStoreInterface
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CarouselViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CarouselViewModel(dataStore) as T
        } else if (modelClass.isAssignableFrom(MapViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MapViewModel(dataStore) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
