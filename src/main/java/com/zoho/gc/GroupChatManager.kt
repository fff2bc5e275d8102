/*
 * Android ViewModel for a group-chat session: its constructor wires a Retrofit info service and a
 * ChatSessionUseCase, then starts the session in the background. The LiveData getters and the
 * action, query, failure-mark and attachment methods all delegate to that single use case. Calls
 * that may block are launched on fresh coroutine scopes, so they return at once and report back
 * through LiveData or callbacks.
 */
package com.zoho.gc

import androidx.lifecycle.MutableLiveData
import com.zoho.desk.conversation.chat.ZDChatAction
import com.zoho.desk.conversation.chat.ZDChatData
import com.zoho.desk.conversation.chat.ZDChatQuery
import com.zoho.desk.conversation.chat.database.NewChatDataStoreInterface
import com.zoho.desk.conversation.chat.database.ZDChatInterface
import com.zoho.desk.conversation.pojo.Message
import com.zoho.gc.gc_base.ZohoNetworkProvider
import com.zoho.gc.network.ZDGCInfoNetworkInterface
import com.zoho.gc.network.ZDGCInfoRepository
import com.zoho.gc.usecases.ChatSessionUseCase
import com.zoho.im.chat.ChatScreenState
import com.zoho.im.chat.ChatViewModel
import com.zoho.im.chat.WorkEnqueuer
import com.zoho.im.chat.database.SessionKeyValueDao
import com.zoho.im.chat.network.ChatNetworkProvider
import com.zoho.im.chat.network.DomainInterceptor
import com.zoho.im.chat.pojo.ZDGCInfo
import com.zoho.im.chat.util.ZDGCEndChat
import com.zoho.im.chat.util.ZDGCSessionInfo
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GroupChatManager(newChatDataStore: NewChatDataStoreInterface,
                       chatLocalDataSource: ZDChatInterface,
                       workerImpl: WorkEnqueuer,
                       localDataSource: SessionKeyValueDao,
                       directoryPathForFileStorage: String, appId: String, integOrgId: String, domain: String, locale: String, val ioDispatcher: CoroutineContext, mainDispatcher: CoroutineContext, enableSync: Boolean): ChatViewModel(newChatDataStore, chatLocalDataSource, localDataSource) {


    /**
     * These properties are declared before the init block, so they already hold the constructor
     * values when init reads them; moving them below init would pass unset values to Retrofit and
     * the use case.
     */
    var appId = appId
    var integOrgId = integOrgId
    var domain = domain
    var locale = locale

    val useCase: ChatSessionUseCase
    var liveData: MutableLiveData<ZDGCEndChat>

    init {
        val chatInterface: ZDGCInfoNetworkInterface

        ChatNetworkProvider()

        // Every request from this client goes through a DomainInterceptor built from the same
        // domain that is used as the Retrofit base URL.
        val domainClient = ZohoNetworkProvider.clientBuilder
                .addInterceptor(DomainInterceptor(this.domain)).build()

        // Retrofit rejects a base URL it cannot parse or whose path lacks a trailing slash, so an
        // ill-formed domain makes this constructor throw.
        chatInterface = Retrofit.Builder()
            .baseUrl(this.domain)
            .addConverterFactory(GsonConverterFactory.create())
            .client(domainClient).build().create(ZDGCInfoNetworkInterface::class.java)

        // The local Retrofit service feeds only ZDGCInfoRepository; this.chatInterface and
        // pendingText are members of the ChatViewModel base, not the local value.
        useCase = ChatSessionUseCase(this.appId, this.locale, this.domain, enableSync, this.integOrgId, ZDGCInfoRepository(chatInterface),
                this.chatInterface, newChatDataStore, localDataSource, pendingText, directoryPathForFileStorage, ioDispatcher, mainDispatcher, workerImpl)

        liveData = useCase.endChatLiveData
        // Runs on Dispatchers.IO rather than ioDispatcher, so the LiveData above may be observed
        // before initSession posts anything.
        CoroutineScope(Dispatchers.IO).launch { useCase.initSession() }


    }

    override fun createScreenState(): MutableLiveData<ChatScreenState>  = useCase.sessionUseCase.liveData

    fun getStatusLiveData(): MutableLiveData<ZDGCInfo> {
        return useCase.infoLiveData
    }

    fun getTypingLiveData(): MutableLiveData<ZDGCSessionInfo> {
        return useCase.sessionLiveData
    }

    fun sendChatAction(chatAction: ZDChatAction){
        CoroutineScope(Dispatchers.IO).launch {
            useCase.handleChatAction(chatAction)
        }
    }

    fun queryChat(chatQuery: ZDChatQuery, callback: (ZDChatData)-> Unit) {
        CoroutineScope(Dispatchers.IO).launch { useCase.validateChatQuery(chatQuery, callback) }

    }

    /**
     * A null message is ignored; a null errorMessage becomes an empty string.
     */
    override fun sendMessage(message: Message?, errorMessage: String?){
        useCase.markMessageError(message ?: return, errorMessage ?: "")
    }

    override fun sendAttachment(file: File?, message: Message){
        CoroutineScope(ioDispatcher).launch {useCase.submitWithJob(message, file?.absolutePath ?: return@launch)}
    }

}
