package com.zoho.answerbot.network;

import com.zoho.desk.conversation.pojo.resources.ZDResources;
import com.zoho.im.chat.pojo.ZDGCSession;

import java.util.HashMap;
import java.util.Hashtable;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Retrofit service interface for the bot resource and /api/v1/bots/sessions/ routes. This interface is used to define
 * the structure of the API calls to initiate and send chat messages to Bot.
 */
public interface ZiaBotNetworkInterface {


    /**
     * Resources use the public path even though the session calls below do not.
     */
    @GET("/api/v1/bots/public/resources/static")
    Object getResources(@QueryMap HashMap<String, Object> hashMap, @HeaderMap HashMap<String, Object> hashMap2, Continuation<? super Response<ZDResources>> continuation);

    /**
     * Session routes here omit the public segment, unlike ZDZiaNetworkInterface. Each method is a
     * Kotlin suspend function seen from Java, so it takes a Continuation last and returns Object.
     */
    @POST("/api/v1/bots/sessions/initiate")
    Object initiateChat(@QueryMap HashMap<String, Object> hashMap, @Body HashMap<String, Object> hashMap2, @HeaderMap HashMap<String, Object> hashMap3, Continuation<? super Response<ZDGCSession>> continuation);

    /**
     * The reply body is an untyped Hashtable read by key.
     */
    @POST("/api/v1/bots/sessions/chat")
    Object sendChat(@QueryMap HashMap<String, Object> hashMap, @Body HashMap<String, Object> hashMap2, @HeaderMap HashMap<String, Object> hashMap3, Continuation<? super Response<Hashtable<String, Object>>> continuation);

}
