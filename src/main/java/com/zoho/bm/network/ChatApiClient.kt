/*
 * Builds the query map for each chat request and passes it to the network interface, so callers
 * only supply session ids, headers and bodies. Every session call sends appId, integOrgId,
 * integOrgType and an action name, all read from the fields when the call is made. Those fields
 * are mutable, so changing locale or integOrgId after construction affects later requests.
 * uploadAttachment and fetchConversation merge a caller map into the query after the fixed keys.
 * getConfig sends only appId.
 */
package com.zoho.bm.network

import com.zoho.bm.usecases.AttachmentUseCase
import com.zoho.im.chat.network.FileRequestBody
import java.io.File
import java.net.URLEncoder
import okhttp3.MultipartBody

/**
 * The primary constructor leaves integOrgId, integOrgType and locale as empty strings. The
 * secondary constructor fills them in.
 */
class ChatApiClient(var appId: String, private val networkInterface: ZDASAPGCNetworkInterface) :
    RemoteDataHandler {


    /**
     * Sent only as the language parameter of fetchResources.
     */
    var locale: String = ""
    var integOrgId: String = ""
    var integOrgType: String = ""


    constructor(
        appId: String,
        integOrgId: String,
        locale: String,
        networkInterface: ZDASAPGCNetworkInterface
    ) : this(appId, networkInterface) {
        this.appId = appId
        this.integOrgId = integOrgId
        // integOrgType cannot be passed in, and this constructor always sets it to ZOHO_DESK.
        this.integOrgType = "ZOHO_DESK"
        this.locale = locale
    }

    override suspend fun initiateChat(params : HashMap<String, Any>, body : HashMap<String, Any>) = run {
        val apiQueryParams = hashMapOf<String, Any>()
        apiQueryParams["appId"] = appId
        apiQueryParams["integOrgId"] = integOrgId
        apiQueryParams["integOrgType"] = integOrgType
        apiQueryParams["action"] = "initiate"
        // The fixed query map and the caller's params are passed as separate arguments, and params
        // is not merged into apiQueryParams.
        networkInterface.initiateChat(apiQueryParams, params, body)
    }

    override suspend fun reinitiateChat(chid : String, reinitiateParams : HashMap<String, Any>, authHeaders : HashMap<String, Any>) = run {
        val apiQueryParams = hashMapOf<String, Any>()
        apiQueryParams["sessionId"] = chid
        apiQueryParams["appId"] = appId
        apiQueryParams["integOrgId"] = integOrgId
        apiQueryParams["integOrgType"] = integOrgType
        apiQueryParams["action"] = "reinitiate"
        // Reinitiation uses the same initiateChat network method. It differs from initiateChat
        // only by the reinitiate action and the sessionId key.
        networkInterface.initiateChat(apiQueryParams, reinitiateParams, authHeaders)
    }

    override suspend fun sendChatMessage(chid: String, headers : HashMap<String, Any>, body: HashMap<String, Any>) = run {
        val apiQueryParams = hashMapOf<String, Any>()
        apiQueryParams["sessionId"] = chid
        apiQueryParams["appId"] = appId
        apiQueryParams["integOrgId"] = integOrgId
        apiQueryParams["integOrgType"] = integOrgType
        apiQueryParams["action"] = "chat"
        networkInterface.sendChatMessage(apiQueryParams, headers, body)
    }

    override suspend fun transferChat(chid : String, sig: String, authHeaders : HashMap<String, Any>) = run {
        val apiQueryParams = hashMapOf<String, Any>()
        apiQueryParams["sessionId"] = chid
        apiQueryParams["appId"] = appId
        apiQueryParams["integOrgId"] = integOrgId
        apiQueryParams["integOrgType"] = integOrgType
        apiQueryParams["action"] = "transfer"
        val body = hashMapOf<String, Any>()
        // The transfer target goes in the body under "to", not in the query.
        body["to"] = sig
        networkInterface.transferChat(apiQueryParams, body, authHeaders)
    }

    override suspend fun skipChat(chid : String, ssid: String, authHeaders : HashMap<String, Any>) = run {
        val apiQueryParams = hashMapOf<String, Any>()
        apiQueryParams["sessionId"] = chid
        apiQueryParams["appId"] = appId
        apiQueryParams["integOrgId"] = integOrgId
        apiQueryParams["integOrgType"] = integOrgType
        // The skipped message is identified in the query, and no body is sent.
        apiQueryParams["messageId"] = ssid
        apiQueryParams["action"] = "skip"
        networkInterface.skipChat(apiQueryParams, authHeaders)
    }

    override suspend fun getConfig() = run {
        // Uses only appId and ignores integOrgId, integOrgType and locale.
        networkInterface.getConfig(appId)
    }

    override suspend fun fetchResources(version: Int, authHeaders : HashMap<String, Any>) =
        run {
            val params = HashMap<String, Any>()
            params["appId"] = appId
            params["integOrgId"] = integOrgId
            params["integOrgType"] = integOrgType
            params["action"] = "resources"
            params["language"] = locale
            params["type"] = "labels"
            // Version is sent only when it is positive. For example, version 3 adds version=3,
            // while 0 or a negative value leaves the key out.
            if (version > 0) params["version"] = version
            networkInterface.getResources(params, authHeaders)
        }

    override suspend fun uploadAttachment(chid: String, file: File, filePart: HashMap<String, Any>, progressListener : AttachmentUseCase.UploadProgressListener,authHeaders :  HashMap<String, Any>) =
        run {
            val params = hashMapOf<String, Any>()
            params["sessionId"] = chid
            params["appId"] = appId
            params["integOrgId"] = integOrgId
            params["integOrgType"] = integOrgType
            params["action"] = "attach"
            // Merged after the fixed keys, so a filePart entry with the same key, such as action,
            // replaces the value set above.
            params.putAll(filePart)
            var responseBody: FileRequestBody?
            responseBody = FileRequestBody(file, progressListener)
            val requestPart = MultipartBody.Part.createFormData(
                "file",
                URLEncoder.encode(file.name, "utf-8"),
                responseBody
            )
            networkInterface.uploadFile(requestPart, params, authHeaders)
        }



    override suspend fun fetchConversation(chatId: String, params : HashMap<String, Any>,authHeaders :  HashMap<String, Any>) =
        run {
            val queryParams = hashMapOf<String, Any>()
            queryParams["sessionId"] = chatId
            queryParams["appId"] = appId
            queryParams["integOrgId"] = integOrgId
            queryParams["integOrgType"] = integOrgType
            queryParams["action"] = "conversation"
            // Caller params are added last and override any fixed key with the same name. For
            // example, a caller-supplied action would replace "conversation".
            queryParams.putAll(params)
            networkInterface.getConversation(queryParams, authHeaders)
        }

    override suspend fun rateChat(chid: String, messageId : String, rating: String, authHeaders : HashMap<String, Any>) = run {
        val queryParams = hashMapOf<String, Any>()
        queryParams["sessionId"] = chid
        queryParams["appId"] = appId
        queryParams["integOrgId"] = integOrgId
        queryParams["integOrgType"] = integOrgType
        queryParams["messageId"] = messageId
        queryParams["action"] = "rate"
        val body = hashMapOf<String, Any>()
        // The rating value is sent in the body as given, while messageId in the query identifies
        // the rated message.
        body["rating"] = rating
        networkInterface.giveRating(queryParams, body, authHeaders)
    }


}
