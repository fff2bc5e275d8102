/*
 * Retrofit service for the public bot routes: fetching static resources, starting a chat session
 * and sending a chat message. Each method takes query and header maps, and the two POST calls also
 * take a body map. Each is a suspend-style signature that returns Object and delivers the Retrofit
 * Response through its Continuation.
 */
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

public interface ZDZiaNetworkInterface {


    @GET("/api/v1/bots/public/resources/static")
    Object getResources(@QueryMap HashMap<String, Object> hashMap, @HeaderMap HashMap<String, Object> hashMap2, Continuation<? super Response<ZDResources>> continuation);

    /**
     * The reply is read as a loose key-value table rather than a typed object.
     */
    @POST("/api/v1/bots/public/sessions/chat")
    Object sendMessage(@QueryMap HashMap<String, Object> hashMap, @Body HashMap<String, Object> hashMap2, @HeaderMap HashMap<String, Object> hashMap3, Continuation<? super Response<Hashtable<String, Object>>> continuation);

    @POST("/api/v1/bots/public/sessions/initiate")
    Object initiateChat(@QueryMap HashMap<String, Object> hashMap, @Body HashMap<String, Object> hashMap2, @HeaderMap HashMap<String, Object> hashMap3, Continuation<? super Response<ZDGCSession>> continuation);
}
