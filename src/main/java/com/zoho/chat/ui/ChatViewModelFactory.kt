/*
 * Creates ChatViewModel instances for ViewModelProvider and holds every dependency the view model
 * needs, passing them through unchanged in constructor order. Only ChatViewModel or one of its
 * supertypes can be requested; any other class throws IllegalArgumentException. The dispatchers
 * are typed here as CoroutineDispatcher and MainCoroutineDispatcher and are received as
 * CoroutineContext by the view model.
 */
package com.zoho.chat.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zoho.bm.network.RemoteDataHandler
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher

class ChatViewModelFactory(
    private val remoteDataHandler : RemoteDataHandler,
    private val imRemoteDataHandler : RemoteDataHandler,
    private val newChatDataStore: NewChatDataStoreInterface,
    private val chatZDChatLocalDataSource: ZDChatInterface,
    private val workerImpl: WorkEnqueuer,
    private val localDataSource: SessionKeyValueDao,
    private val appId : String,
    private val locale : String,
    private val domain: String,
    private val directoryPathForFileStorage: String,
    private val ioDispatcher: CoroutineDispatcher,
    private val mainDispatcher: MainCoroutineDispatcher
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        // The unchecked cast holds because the isAssignableFrom check below guarantees that T is
        // ChatViewModel or a supertype of it.
        @Suppress("UNCHECKED_CAST")
        return when {
            // This is true for ChatViewModel and for its supertypes, such as
            // com.zoho.im.chat.ChatViewModel, so requesting the base class also yields this
            // subclass.
            modelClass.isAssignableFrom(ChatViewModel::class.java) -> {
                ChatViewModel(remoteDataHandler,
                    imRemoteDataHandler, newChatDataStore, chatZDChatLocalDataSource,workerImpl,localDataSource,appId,locale,domain,directoryPathForFileStorage,ioDispatcher,mainDispatcher
                ) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
