package com.zoho.im.chat.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/** Stand-in: downloads an attachment from its full URL. */
interface AttachmentApi {
    @Streaming
    @GET
    suspend fun downloadAttachment(
        @Url url: String,
        @QueryMap params: HashMap<String, Any>,
        @HeaderMap headers: HashMap<String, Any>
    ): Response<ResponseBody>
}
