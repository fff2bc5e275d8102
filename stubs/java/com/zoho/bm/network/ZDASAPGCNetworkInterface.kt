package com.zoho.bm.network

import com.zoho.desk.conversation.pojo.resources.ZDResources
import com.zoho.im.chat.pojo.ZDConfig
import com.zoho.im.chat.pojo.ZDGCChat
import com.zoho.im.chat.pojo.ZDGCConversation
import com.zoho.im.chat.pojo.ZDGCFile
import com.zoho.im.chat.pojo.ZDGCSession
import java.util.Hashtable
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Stand-in: the business-messaging chat routes (ChatApiClient adds appId, sessionId and the action
 * as query parameters) and the session-variable update.
 */
interface ZDASAPGCNetworkInterface {
    @POST("api/v1/gc/sessions/variables")
    suspend fun updateSessionVariables(@HeaderMap headers: HashMap<String?, Any?>,
                                       @Body body: HashMap<String?, Any?>,
                                       @QueryMap params: HashMap<String, Any>): Response<Unit>

    /** A new session (action initiate) or the same one with new preferences (reinitiate). */
    @POST("api/v1/bm/sessions")
    suspend fun initiateChat(@QueryMap query: HashMap<String, Any>, @Body body: HashMap<String, Any>,
                             @HeaderMap headers: HashMap<String, Any>): Response<ZDGCSession>

    @POST("api/v1/bm/messages")
    suspend fun sendChatMessage(@QueryMap query: HashMap<String, Any>, @HeaderMap headers: HashMap<String, Any>,
                                @Body body: HashMap<String, Any>): Response<Hashtable<String, Any>>

    @POST("api/v1/bm/transfer")
    suspend fun transferChat(@QueryMap query: HashMap<String, Any>, @Body body: HashMap<String, Any>,
                             @HeaderMap headers: HashMap<String, Any>): Response<Hashtable<String, Any?>>

    @POST("api/v1/bm/skip")
    suspend fun skipChat(@QueryMap query: HashMap<String, Any>, @HeaderMap headers: HashMap<String, Any>): Response<ZDGCChat>

    @GET("api/v1/bm/config")
    suspend fun getConfig(@Query("appId") appId: String): Response<ZDConfig>

    @GET("api/v1/bm/resources")
    suspend fun getResources(@QueryMap query: HashMap<String, Any>, @HeaderMap headers: HashMap<String, Any>): Response<ZDResources>

    @Multipart
    @POST("api/v1/bm/attachments")
    suspend fun uploadFile(@Part file: MultipartBody.Part, @QueryMap query: HashMap<String, Any>,
                           @HeaderMap headers: HashMap<String, Any>): Response<ZDGCFile>

    @GET("api/v1/bm/conversation")
    suspend fun getConversation(@QueryMap query: HashMap<String, Any>, @HeaderMap headers: HashMap<String, Any>): Response<ZDGCConversation>

    @POST("api/v1/bm/rate")
    suspend fun giveRating(@QueryMap query: HashMap<String, Any>, @Body body: HashMap<String, Any>,
                           @HeaderMap headers: HashMap<String, Any>): Response<Void?>
}
