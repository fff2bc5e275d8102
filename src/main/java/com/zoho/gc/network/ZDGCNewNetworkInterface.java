/*
 * Retrofit endpoints for a public chat session: starting it, sending or skipping a step, updating
 * session variables, and uploading or downloading attachments. Suspend-style methods take a
 * Continuation and return Object. The two methods returning Call send nothing until the caller
 * executes or enqueues them. Every method takes caller-built query and header maps, which Retrofit
 * sends unchanged.
 */
package com.zoho.gc.network;

import com.zoho.im.chat.pojo.ZDGCSession;
import com.zoho.im.chat.pojo.ZDNewGCAttachment;

import java.util.HashMap;
import java.util.Hashtable;

import kotlin.coroutines.Continuation;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ZDGCNewNetworkInterface {

    /**
     * The body map is serialized by the Retrofit converter, and the response is parsed into a
     * ZDGCSession.
     */
    @POST("api/v1/gc/public/initiate")
    Object initiateChat(
            @QueryMap HashMap<String, Object> params, // Query parameters
            @Body HashMap<String, Object> body, // Request body
            @HeaderMap HashMap<String, Object> headers, // Header parameters
            Continuation<? super Response<ZDGCSession>> continuation // Continuation for coroutine
    );


    /**
     * The reply is kept as a generic key-value table rather than a typed object.
     */
    @POST("api/v1/gc/public/chat")
    Object sendChat(
            @QueryMap HashMap<String, Object> params, // Query parameters
            @Body HashMap<String, Object> body, // Request body
            @HeaderMap HashMap<String, Object> headers, // Header parameters
            Continuation<? super Response<Hashtable<String, Object>>> continuation // Continuation for coroutine
    );


    /**
     * Sends no body, so any skip details must travel in the query or header maps.
     */
    @POST("api/v1/gc/public/skip")
    Object skipChat(
            @QueryMap HashMap<String, Object> params, // Query parameters
            @HeaderMap HashMap<String, Object> headers, // Header parameters
            Continuation<? super Response<Hashtable<String, Object>>> continuation // Continuation for coroutine
    );


    /**
     * Call<Void> discards the response body, leaving only status and headers. The leading slash
     * resolves this path from the host root.
     */
    @POST("/api/v1/gc/public/sessions/variables")
    Call<Void> updateSessionVariables(@QueryMap HashMap<String, Object> params,
                                      @Body HashMap<String, Object> body,
                                      @HeaderMap HashMap<String, Object> headers);


    /**
     * Sends one multipart part holding the file, which the caller must build with its own name and
     * media type.
     */
    @Multipart
    @POST("api/v1/gc/attachment")
    Object uploadFile(
            @Part MultipartBody.Part file,
            @QueryMap HashMap<String,Object> queries, @HeaderMap HashMap<String,Object> header,
            Continuation<? super Response<ZDNewGCAttachment>> continuation // Continuation for coroutine
    );

    @GET
    Call<ResponseBody> downloadAttachment(
            @Url String endpoint,
            @QueryMap HashMap<String,Object> queries,
            @HeaderMap HashMap<String,Object> header);
}
