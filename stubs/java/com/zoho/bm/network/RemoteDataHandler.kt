package com.zoho.bm.network

import com.zoho.bm.usecases.AttachmentUseCase
import com.zoho.desk.conversation.pojo.resources.ZDResources
import com.zoho.im.chat.pojo.ZDConfig
import com.zoho.im.chat.pojo.ZDGCChat
import com.zoho.im.chat.pojo.ZDGCConversation
import com.zoho.im.chat.pojo.ZDGCFile
import com.zoho.im.chat.pojo.ZDGCSession
import java.io.File
import java.util.Hashtable
import retrofit2.Response

/**
 * Stand-in: the business-messaging chat calls as the use cases make them; ChatApiClient
 * implements them over ZDASAPGCNetworkInterface.
 */
interface RemoteDataHandler {
    suspend fun initiateChat(params: HashMap<String, Any>, body: HashMap<String, Any>): Response<ZDGCSession>
    suspend fun reinitiateChat(chid: String, reinitiateParams: HashMap<String, Any>, authHeaders: HashMap<String, Any>): Response<ZDGCSession>
    suspend fun sendChatMessage(chid: String, headers: HashMap<String, Any>, body: HashMap<String, Any>): Response<Hashtable<String, Any>>
    suspend fun transferChat(chid: String, sig: String, authHeaders: HashMap<String, Any>): Response<Hashtable<String, Any?>>
    suspend fun skipChat(chid: String, ssid: String, authHeaders: HashMap<String, Any>): Response<ZDGCChat>
    suspend fun getConfig(): Response<ZDConfig>
    suspend fun fetchResources(version: Int, authHeaders: HashMap<String, Any>): Response<ZDResources>
    suspend fun uploadAttachment(chid: String, file: File, filePart: HashMap<String, Any>, progressListener: AttachmentUseCase.UploadProgressListener, authHeaders: HashMap<String, Any>): Response<ZDGCFile>
    suspend fun fetchConversation(chatId: String, params: HashMap<String, Any>, authHeaders: HashMap<String, Any>): Response<ZDGCConversation>
    suspend fun rateChat(chid: String, messageId: String, rating: String, authHeaders: HashMap<String, Any>): Response<Void?>
}
