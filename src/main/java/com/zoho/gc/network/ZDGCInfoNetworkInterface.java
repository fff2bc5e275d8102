/*
 * Retrofit GET endpoints that read chat setup data: embed info for a flow or a bot, time zone
 * details and static resources. Most are suspend-style, taking a Continuation and returning
 * Object. The time zone call instead returns a Call that the caller must execute or enqueue. Query
 * and header maps are passed through as given.
 */
package com.zoho.gc.network;

import com.zoho.desk.conversation.pojo.resources.ZDGCBOT;
import com.zoho.desk.conversation.pojo.resources.ZDTimeZone;
import com.zoho.im.chat.pojo.ZDGCInfo;

import java.util.HashMap;

import kotlin.coroutines.Continuation;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface ZDGCInfoNetworkInterface {

    /**
     * Retrofit substitutes flowId into the path, URL-encoding it by default.
     */
    @GET("api/v1/gc/flows/{flowId}/embed")
    Object getFlowInfo(
            @Path("flowId") String flowId,
            @QueryMap HashMap<String, Object> params,
            @HeaderMap HashMap<String, Object> headers,
            Continuation<? super Response<ZDGCInfo>> continuation
    );

    @GET("api/v1/gc/widgets/{botId}/embed")
    Object getBotInfo(
            @Path("botId") String botId, // The bot ID to be used in the URL
            @QueryMap HashMap<String, Object> params, // Query parameters
            @HeaderMap HashMap<String, Object> headers, // Header parameters
            Continuation<? super Response<ZDGCInfo>> continuation // Continuation for coroutine
    );


    /**
     * A plain Call, so nothing is sent until the caller executes or enqueues it.
     */
    @GET("imapi/integrations/imtalk.do")
    Call<ZDTimeZone> getTimeZone(@QueryMap HashMap<String,Object> params,
                                        @HeaderMap HashMap<String, Object> header);

    /**
     * The leading slash makes Retrofit resolve this path against the host root, dropping any path
     * segments of the base URL.
     */
    @GET("/api/v1/gc/resources/static")
    Object getResources(
            @QueryMap HashMap<String, Object> params, // Query parameters
            @HeaderMap HashMap<String, Object> headers, // Header parameters
            Continuation<? super Response<ZDGCBOT>> continuation // Continuation for coroutine
    );

}
