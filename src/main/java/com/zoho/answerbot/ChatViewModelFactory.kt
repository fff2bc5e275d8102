/*
 * Supplies ChatViewModel instances to ViewModelProvider from session parameters and data sources
 * captured once at construction. Every create call passes the same captured values, so each model
 * it builds shares the same id, locale, data sources and dispatchers. A request for a class that
 * ChatViewModel cannot be assigned to is rejected with an exception instead of building anything.
 */
package com.zoho.answerbot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.answerbot.network.ZiaRequestDispatcher
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.im.chat.database.SessionKeyValueDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * The dispatchers are typed more narrowly here than the CoroutineContext parameters of
 * ChatViewModel, and they widen when passed on.
 */
class ChatViewModelFactory(private val id: String,
                           private val isNewSession: Boolean,
                           private val integOrgId: String,
                           private val locale: String,
                           private val localDataSource: SessionKeyValueDao,
                           private val chatZDChatLocalDataSource: ZDChatInterface,
                           private val newChatDataStore: NewChatDataStoreInterface,
                           private val remoteDataHandler: ZiaRequestDispatcher,
                           private val ioDispatcher: CoroutineDispatcher,
                           private val mainDispatcher: MainCoroutineDispatcher)
    : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This check also passes when modelClass is a supertype of ChatViewModel. For example,
        // requesting ViewModel::class.java still returns a ChatViewModel.
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            // Type erasure leaves the cast unchecked, and only the isAssignableFrom check above
            // makes it hold.
            @Suppress("UNCHECKED_CAST")
            return ChatViewModel(
             id = id,
             isNewSession = isNewSession,
             integOrgId = integOrgId,
             locale = locale,
             localDataSource = localDataSource,
             chatZDChatLocalDataSource = chatZDChatLocalDataSource,
             newChatDataStore = newChatDataStore,
             remoteDataHandler = remoteDataHandler,
             ioDispatcher = ioDispatcher,
             mainDispatcher = mainDispatcher)
				                    as T
                        } else {
            // Any class unrelated to ChatViewModel ends up here.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
