/*
 * Implements GCNetworkService by forwarding each chat-session request to the injected
 * ZDGCNewNetworkInterface, after adding identifiers to the parameter maps. The suspend methods
 * return the Retrofit Response directly, while updateSessionVariables enqueues its call and
 * reports through the supplied callback. Several methods write sessionId into the caller's own
 * params map, so callers still see that key after the call.
 */
package com.zoho.gc.network


import com.zoho.gc.util.SessionUpdateCallback
import com.zoho.im.chat.network.FileRequestBody
import com.zoho.im.chat.pojo.ZDGCSession
import com.zoho.im.chat.pojo.ZDNewGCAttachment
import retrofit2.Response
import okhttp3.MultipartBody
import java.io.File
import java.net.URLEncoder
import java.util.HashMap
import java.util.Hashtable

class ZDGCChatNetworkRepository(var networkInterface: ZDGCNewNetworkInterface) : GCNetworkService {

    override suspend fun initiateChatSession(
        params: HashMap<String,Any>,
        bodyParams: HashMap<String, Any?>,
        headerMap: HashMap<String,Any>
    ): Response<ZDGCSession> {
        return networkInterface.initiateChat(params,bodyParams,headerMap)
    }

    override suspend fun fetchChatInfo(
        sessionId: String,
        params: HashMap<String,Any>,
        bodyParams: HashMap<String, Any>,
        headerMap: HashMap<String,Any>
    ): Any {
        // Mutates the caller's map: any sessionId key already there is overwritten, and the map
        // keeps the new value after this returns.
        params["sessionId"] = sessionId
        return networkInterface.sendChat(params,bodyParams,headerMap)
    }

    override suspend fun sendChatMessage(
        sessionId: String,
        params: HashMap<String,Any>,
        headerMap: HashMap<String,Any>
    ): Response<Hashtable<String, Any>> {
        // Same in-place write as fetchChatInfo, so callers reusing one params map across sessions
        // carry the latest id.
        params["sessionId"] = sessionId
        return networkInterface.skipChat(params,headerMap)
    }

    /**
     * Not suspending: the Retrofit call is enqueued and its result arrives on callback, so this
     * can return before the request completes.
     */
    fun updateSessionVariables(
        callback: SessionUpdateCallback,
        gcId: String,
        orgId: String,
        sessionId: String,
        bodyParams: HashMap<String,Any>,
        headerMap: HashMap<String,Any>
    ) {
        val paramsBody = HashMap<String, Any>()
        paramsBody["botId"] = gcId
        paramsBody["orgId"] = orgId
        paramsBody["sessionId"] = sessionId
        networkInterface.updateSessionVariables(paramsBody,bodyParams,headerMap).enqueue(callback)
    }

    override suspend fun uploadAttachment(
        orgId: String,
        sessionId: String,
        file: File,
        params: HashMap<String,Any>,
        listener: FileRequestBody.UploadProgressListener,
        headerMap: HashMap<String,Any>
    ): Response<ZDNewGCAttachment> {
        val paramsBody = HashMap<String,Any>()
        paramsBody["sessionId"] = sessionId
        paramsBody["orgId"] = orgId
        paramsBody["attachmentType"] = "inference"
        // Added after the defaults, so a caller key such as attachmentType replaces the value set
        // above.
        paramsBody.putAll(params)
        val progressRequestBody = FileRequestBody(file,listener)
        // The file name is URL-encoded as UTF-8, so "my file.pdf" is sent as "my+file.pdf";
        // FileRequestBody reports upload progress to listener.
        val part = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.name,"utf-8"), progressRequestBody)
        return networkInterface.uploadFile(part,paramsBody, headerMap)
    }

}
