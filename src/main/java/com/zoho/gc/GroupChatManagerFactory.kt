/*
 * ViewModelProvider.Factory that keeps every constructor argument needed by GroupChatManager and
 * builds a new manager on each create call. The id argument is stored as appId, and both
 * dispatchers are kept as plain CoroutineContext values, the type the manager expects.
 */
package com.zoho.gc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher

class GroupChatManagerFactory(newChatDataStore: NewChatDataStoreInterface,
                              chatZDChatLocalDataSource: ZDChatInterface,
                              workerImpl: WorkEnqueuer,
                              localDataSource: SessionKeyValueDao,
                              directoryPathForFileStorage: String,
                              id: String,
                              integOrgId: String, domain: String, locale: String, ioDispatcher: CoroutineDispatcher, mainDispatcher: MainCoroutineDispatcher, enableSync: Boolean): ViewModelProvider.Factory {
    val ioDispatcher: CoroutineContext
    val mainDispatcher: CoroutineContext
    val directoryPath: String
    val appId: String
    val enableSync: Boolean
    val localDataSource: SessionKeyValueDao
    val chatLocalDataSource: ZDChatInterface
    val newChatDataStore: NewChatDataStoreInterface
    val workerImpl: WorkEnqueuer
    val integOrgId: String
    val domain: String
    val locale: String
    /**
     * Constructor parameters are not properties, so init copies each into a val that create can
     * read later.
     */
    init {
        this.ioDispatcher = ioDispatcher
        this.mainDispatcher = mainDispatcher
        this.directoryPath = directoryPathForFileStorage
        this.appId = id
        this.enableSync = enableSync
        this.integOrgId = integOrgId
        this.domain = domain
        this.locale = locale
        this.localDataSource = localDataSource
        this.chatLocalDataSource = chatZDChatLocalDataSource
        this.newChatDataStore = newChatDataStore
        this.workerImpl = workerImpl
    }
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts GroupChatManager itself or any of its supertypes, such as
        // ChatViewModel or ViewModel; any other class is rejected.
        if (!modelClass.isAssignableFrom(GroupChatManager::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The cast is unchecked; it holds because the check above ensures T is a supertype of
        // GroupChatManager. Each call constructs a fresh manager, which builds its own HTTP client
        // and starts its own session.
        return GroupChatManager(newChatDataStore, chatLocalDataSource, workerImpl,localDataSource, directoryPath, appId, integOrgId, domain, locale, ioDispatcher, mainDispatcher, enableSync) as T
    }

}
